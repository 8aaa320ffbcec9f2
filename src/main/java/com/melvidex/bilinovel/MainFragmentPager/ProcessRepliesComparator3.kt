/*
 * Orders replies from earliest to latest posttime, with a null posttime sorting ahead of all
 * others.
 */
package com.melvidex.bilinovel.MainFragmentPager

import java.util.Comparator

/**
 * 独立 Comparator 类,仅在 [processReplies] 排序时使用。
 */
class ProcessRepliesComparator3<T> : Comparator<CircleReplyItem> {
    override fun compare(a: CircleReplyItem, b: CircleReplyItem): Int = compareValues(a.posttime, b.posttime)
}
