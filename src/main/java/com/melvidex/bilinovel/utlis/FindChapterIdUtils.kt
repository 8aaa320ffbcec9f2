/*
 * Searches one level of nested child chapters for an id and returns the index of the first parent
 * containing it, or null if none does.
 */
package com.melvidex.bilinovel.utlis

import com.melvidex.bilinovel.catalogFragment.Entity.ChapterEntity

class FindChapterIdUtils {
    companion object {
        fun findParentChapterIndex(chapters: List<ChapterEntity>, targetChapterId: Int): Int? {
            chapters.forEachIndexed { index, chapter ->
                val children = chapter.chapterList
                // Parents with a null or empty child list are skipped, and a parent's own id is
                // never compared.
                if (children != null && children.isNotEmpty()) {
                    if (children.any { it.chapterid == targetChapterId }) {
                        return index
                    }
                }
            }
            return null
        }
    }
}
