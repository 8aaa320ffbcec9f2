/*
 * Supplies one shared Comparator that sorts author chapter rows in ascending chapterorder.
 */
package com.melvidex.bilinovel.author

import com.melvidex.bilinovel.http.Service.AuthorChapterRow

import java.util.Comparator

/**
 * Rows are ordered only by chapterorder.
 */
internal object ChapterOrderComparator : Comparator<AuthorChapterRow> {
    /**
     * Equal orders return zero, so ties keep whatever order the sort preserves.
     */
    override fun compare(a: AuthorChapterRow, b: AuthorChapterRow) =
        compareValues(a.chapterorder, b.chapterorder)
}
