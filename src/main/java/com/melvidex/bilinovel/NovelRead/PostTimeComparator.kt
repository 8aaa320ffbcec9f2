/*
 * Orders comments by postTime, smallest value first, under that value's natural order.
 */
package com.melvidex.bilinovel.NovelRead

private class PostTimeComparator : Comparator<ChapterCommentItem> {
    override fun compare(a: ChapterCommentItem, b: ChapterCommentItem): Int {
        return compareValues(a.postTime, b.postTime)
    }
}
