package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/** 带 data 字段的统一响应 */
data class BaseResponse<T>(
    @SerializedName("code") val code: Int,
    @SerializedName("message", alternate = ["msg"]) val message: String,
    @SerializedName("data") val data: T,
    @SerializedName("hasMore") val hasMore: Boolean = false,
    @SerializedName("publicCache") val publicCache: Boolean? = null,
    @SerializedName("unchanged") val unchanged: Boolean = false
)
