/*
 * Wraps another comment comparator and compares ids only when it returns 0, so comments it treats
 * as equal still get a fixed order.
 */
package com.melvidex.bilinovel.NovelRead

private class IdTiebreakComparator(previous: Comparator<ChapterCommentItem>) :
    Comparator<ChapterCommentItem> {
        private val previous = previous

    override fun compare(a: ChapterCommentItem, b: ChapterCommentItem): Int {
        val v = previous.compare(a, b)
        if (v != 0) return v
        return compareValues(a.id, b.id)
    }
}
