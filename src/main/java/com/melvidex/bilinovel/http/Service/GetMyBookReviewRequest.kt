package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * 获取我的书评
 */
data class GetMyBookReviewRequest(
    @SerializedName("articleId") val articleId: Int
)
