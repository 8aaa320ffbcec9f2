package com.melvidex.bilinovel.novelcache

import com.melvidex.bilinovel.catalogFragment.Entity.ChapterEntity
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterRequestEntity

/**
 * 将目录响应映射为 Room 章节实体。
 */
object NovelChapterMapper {
    /**
     * 按原顺序映射章节，并附上所属小说 ID；封面去除首尾空白。
     *
     * @param articleId 目录所属的小说 ID。
     * @param chapters 请求得到的目录章节。
     * @return 章节实体列表。
     */
    fun toChapterEntities(
        articleId: Int,
        chapters: List<ChapterRequestEntity>
    ): List<ChapterEntity> = chapters.map { chapter ->
        ChapterEntity(
            articleId = articleId,
            chaptername = chapter.chaptername,
            cover = chapter.cover.trim(),
            chapterList = chapter.chapterList,
            volNew = chapter.volNew,
            chapterid = chapter.chapterid
        )
    }
}
