package com.melvidex.bilinovel.NovelRead

/**
 * One page of replies; nextOffset and hasMore describe the page after it.
 */
data class ChapterRepliesData(
    val list: List<ChapterCommentItem>,
    val total: Int,
    val nextOffset: Int,
    val hasMore: Boolean,
)
