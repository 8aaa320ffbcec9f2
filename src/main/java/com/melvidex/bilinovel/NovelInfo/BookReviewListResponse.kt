/*
 * Gson envelope for the review list: message accepts either the "message" or "msg" key, and data
 * may be null.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class BookReviewListResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName(value = "message", alternate = ["msg"])
    val message: String,
    @SerializedName("data")
    val data: BookReviewListData?
)
