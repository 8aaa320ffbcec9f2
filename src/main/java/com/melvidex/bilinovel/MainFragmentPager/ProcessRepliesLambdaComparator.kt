package com.melvidex.bilinovel.MainFragmentPager

/**
 * 独立 Comparator 类,仅在 [processReplies] 内部 lambda 中排序时使用。
 */
class ProcessRepliesLambdaComparator<T> : java.util.Comparator<CircleReplyItem> {
    /**
     * Oldest reply first, which keeps the lambda's order the same as the other sorts.
     */
    override fun compare(a: CircleReplyItem, b: CircleReplyItem): Int = compareValues(a.posttime, b.posttime)
}
