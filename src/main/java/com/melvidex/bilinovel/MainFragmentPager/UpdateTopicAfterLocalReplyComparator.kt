/*
 * Ranks two replies by posttime, earliest first, with compareValues placing a null posttime ahead
 * of any real value.
 */
package com.melvidex.bilinovel.MainFragmentPager

import java.util.Comparator

/**
 * 独立 Comparator 类,仅在 [updateTopicAfterLocalReply] 排序时使用。
 */
class UpdateTopicAfterLocalReplyComparator<T> : Comparator<CircleReplyItem> {
    override fun compare(o1: CircleReplyItem, o2: CircleReplyItem): Int =
        compareValues(o1.posttime, o2.posttime)
}
