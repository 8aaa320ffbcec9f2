/*
 * Gson model for one page of review replies: the reply items plus total count, page number, page
 * size and page count.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class BookReviewRepliesData(
    @SerializedName("list") val list: List<BookReplyItem>,
    @SerializedName("total") val total: Int,
    @SerializedName("pageNum") val pageNum: Int,
    @SerializedName("pageSize") val pageSize: Int,
    @SerializedName("pages") val pages: Int
)
