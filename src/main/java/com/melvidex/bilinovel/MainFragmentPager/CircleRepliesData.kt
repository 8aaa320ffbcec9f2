package com.melvidex.bilinovel.MainFragmentPager

import com.google.gson.annotations.SerializedName

/** 帖子回复列表 */
data class CircleRepliesData(
    @SerializedName("list")
    val list: List<CircleReplyItem>,
    @SerializedName("total")
    val total: Int,
    @SerializedName("pageNum")
    val pageNum: Int,
    @SerializedName("pageSize")
    val pageSize: Int,
    @SerializedName("pages")
    val pages: Int
)
