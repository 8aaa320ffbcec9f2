package com.melvidex.bilinovel.author

import com.melvidex.bilinovel.catalogFragment.Entity.ChapterRequestEntity
import com.melvidex.bilinovel.http.Service.AuthorChapterRow

/**
 * Arguments are positional, so their order must match ChapterRequestEntity's constructor.
 */
internal fun AuthorChapterRow.toChapterRequest(): ChapterRequestEntity {
    return ChapterRequestEntity(
        articleid,
        chapterid,
        chaptername,
        words,
        chaptertype
    )
}
