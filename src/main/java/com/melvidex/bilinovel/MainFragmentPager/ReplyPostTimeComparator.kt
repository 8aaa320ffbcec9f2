/*
 * Ascending posttime order for replies, where compareValues ranks a null posttime lowest.
 */
package com.melvidex.bilinovel.MainFragmentPager

import java.util.Comparator

/**
 * 独立 Comparator 类,仅在 [processReplies] 排序时使用。
 */
class ReplyPostTimeComparator<T> : Comparator<CircleReplyItem> {
    override fun compare(a: CircleReplyItem, b: CircleReplyItem): Int = compareValues(a.posttime, b.posttime)
}
