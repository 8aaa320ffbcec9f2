/*
 * Finds the neighbouring chapter id across a book's volumes, where each ChapterEntity holds an
 * ordered chapterList. Both lookups scan volumes and chapters in order until the first chapter
 * matching the id. They move within that volume when they can, and otherwise cross to the nearest
 * non-empty volume in the needed direction.
 */
package com.melvidex.bilinovel.utlis

import com.melvidex.bilinovel.catalogFragment.Entity.ChapterEntity

/**
 * 章节导航器
 * 负责处理章节之间的导航逻辑
 */
class ChapterNavigator(private val chapters: List<ChapterEntity>) {
    
    /**
     * 获取下一章的章节 ID
     * 如果当前章节是最后一章，返回 null
     */
    fun getNextChapterId(currentChapterId: Int): Int? {
        for (chapter in chapters) {
            val chapterList = chapter.chapterList
            for (i in chapterList.indices) {
                // With duplicate ids, only the first occurrence in volume order is used.
                if (chapterList[i].chapterid == currentChapterId) {
                    // 在当前卷中找到当前章节
                    if (i < chapterList.size - 1) {
                        // 不是当前卷的最后一章，返回当前卷的下一章
                        return chapterList[i + 1].chapterid
                    } else {
                        // 是当前卷的最后一章，尝试获取下一卷的第一章
                        val currentChapterIndex = chapters.indexOf(chapter)
                        // Empty volumes are skipped. Example: for volumes [a, b], [], [c],
                        // the chapter after b is c.
                        for (j in currentChapterIndex + 1 until chapters.size) {
                            val nextChapter = chapters[j]
                            if (nextChapter.chapterList.isNotEmpty()) {
                                return nextChapter.chapterList[0].chapterid
                            }
                        }
                        // 没有下一章了
                        return null
                    }
                }
            }
        }
        // An id found in no volume also ends here, giving the same null as for the last chapter.
        return null
    }

    /**
     * 获取上一章的章节 ID
     * 如果当前章节是第一章，返回 null
     */
    fun getPreviousChapterId(currentChapterId: Int): Int? {
        for (chapter in chapters) {
            val chapterList = chapter.chapterList
            for (i in chapterList.indices) {
                if (chapterList[i].chapterid == currentChapterId) {
                    // 在当前卷中找到当前章节
                    if (i > 0) {
                        // 不是当前卷的第一章，返回当前卷的上一章
                        return chapterList[i - 1].chapterid
                    } else {
                        // 是当前卷的第一章，尝试获取上一卷的最后一章
                        val currentChapterIndex = chapters.indexOf(chapter)
                        // Earlier volumes are checked in reverse order, and volumes with an empty
                        // chapterList are skipped.
                        for (j in currentChapterIndex - 1 downTo 0) {
                            // Example: for volumes [a], [], [b, c] and current chapter b, j steps
                            // from 1 down to 0, skips the empty volume and returns a.
                            val previousChapter = chapters[j]
                            if (previousChapter.chapterList.isNotEmpty()) {
                                return previousChapter.chapterList.last().chapterid
                            }
                        }
                        // 没有上一章了
                        return null
                    }
                }
            }
        }
        // Reached only when the id is absent, which gives the same null as for the first chapter.
        return null
    }
}
