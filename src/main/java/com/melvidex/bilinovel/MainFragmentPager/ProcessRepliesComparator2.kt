/*
 * Compares replies by posttime in ascending order, and compareValues puts a null posttime first.
 */
package com.melvidex.bilinovel.MainFragmentPager

import java.util.Comparator

/**
 * 独立 Comparator 类,仅在 [processReplies] 排序时使用。
 */
class ProcessRepliesComparator2<T> : Comparator<CircleReplyItem> {
    override fun compare(a: CircleReplyItem, b: CircleReplyItem): Int = compareValues(a.posttime, b.posttime)
}
