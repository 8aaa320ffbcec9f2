/*
 * Orders reply items by ascending posttime using compareValues, earliest first.
 */
package com.melvidex.bilinovel.NovelInfo

class ApplyReplyReactionStateComparator : Comparator<BookReplyItem> {
    override fun compare(first: BookReplyItem, second: BookReplyItem): Int {
        return compareValues(first.posttime, second.posttime)
    }
}
