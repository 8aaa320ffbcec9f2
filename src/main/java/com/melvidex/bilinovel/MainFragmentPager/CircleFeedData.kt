package com.melvidex.bilinovel.MainFragmentPager

import com.google.gson.annotations.SerializedName

/** 圈子帖子列表（分页） */
data class CircleFeedData(
    @SerializedName("list")
    val list: List<CircleFeedItem>? = null,
    @SerializedName("total")
    val total: Int = 0,
    @SerializedName("pageNum")
    val pageNum: Int = 1,
    @SerializedName("pageSize")
    val pageSize: Int = 0,
    @SerializedName("pages")
    val pages: Int = 1
)
