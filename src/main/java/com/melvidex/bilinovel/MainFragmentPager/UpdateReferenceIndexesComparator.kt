/*
 * Orders reply items by ascending posttime using compareValues, so a null posttime comes before
 * every set one.
 */
package com.melvidex.bilinovel.MainFragmentPager

import java.util.Comparator

/**
 * 独立 Comparator 类,仅在 [updateReferenceIndexes] 排序时使用。
 */
class UpdateReferenceIndexesComparator<T> : Comparator<CircleReplyItem> {
    override fun compare(a: CircleReplyItem, b: CircleReplyItem): Int = compareValues(a.posttime, b.posttime)
}
