/*
 * Holds one page of book reviews parsed by Gson, with the total count and the paging fields
 * pageNum, pageSize and pages.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class BookReviewListData(
    @SerializedName("list")
    val list: List<BookReviewItem>,
    @SerializedName("total")
    val total: Int,
    @SerializedName("pageNum")
    val pageNum: Int,
    @SerializedName("pageSize")
    val pageSize: Int,
    @SerializedName("pages")
    val pages: Int
)
