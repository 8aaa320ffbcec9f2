/*
 * Sorts reply items by ascending posttime through compareValues, which places a null posttime
 * before any non-null one.
 */
package com.melvidex.bilinovel.MainFragmentPager

import java.util.Comparator

/**
 * 独立 Comparator 类,仅在 [applyReplyReactionState] 排序时使用。
 */
class ApplyReplyReactionStateComparator<T> : Comparator<CircleReplyItem> {
    override fun compare(a: CircleReplyItem, b: CircleReplyItem): Int = compareValues(a.posttime, b.posttime)
}
