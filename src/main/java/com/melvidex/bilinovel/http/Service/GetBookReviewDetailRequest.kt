package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * 获取书评详情
 */
data class GetBookReviewDetailRequest(@SerializedName("topicId") val topicId: Long)
