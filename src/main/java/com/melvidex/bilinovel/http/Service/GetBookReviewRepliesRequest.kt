package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * 获取书评回复子回复
 */
data class GetBookReviewRepliesRequest(
    @SerializedName("topicId") val topicId: Long,
    @SerializedName("pageNum") val pageNum: Int = 1,
    @SerializedName("pageSize") val pageSize: Int = 10
)
