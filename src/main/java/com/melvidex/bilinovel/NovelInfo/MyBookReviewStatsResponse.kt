/*
 * Wraps the review stats reply; message is read from either message or msg, and data may be null.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class MyBookReviewStatsResponse(
    @SerializedName("code") val code: Int,
    @SerializedName(value = "message", alternate = ["msg"])
    val message: String,
    @SerializedName("data") val data: MyBookReviewStats?
)
