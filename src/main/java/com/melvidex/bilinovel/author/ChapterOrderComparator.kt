package com.melvidex.bilinovel.author

import com.bumptech.glide.f_2
import com.melvidex.bilinovel.http.Service.AuthorChapterRow

import java.util.Comparator

/**
 * Rows are ordered only by chapterorder, compared through f_2.f.
 */
private object ChapterOrderComparator : Comparator<AuthorChapterRow> {
    override fun compare(a: AuthorChapterRow, b: AuthorChapterRow) =
        f_2.f(a.chapterorder, b.chapterorder)
}
