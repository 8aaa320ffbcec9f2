package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * 获取书评列表
 */
data class GetBookReviewListRequest(
    @SerializedName("articleId") val articleId: Int,
    @SerializedName("pageNum") val pageNum: Int = 1,
    @SerializedName("pageSize") val pageSize: Int = 10
)
