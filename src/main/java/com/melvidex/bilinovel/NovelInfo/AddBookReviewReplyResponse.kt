/*
 * Gson fills message from either a "message" or "msg" key; data stays null when absent.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class AddBookReviewReplyResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message", alternate = ["msg"])
    val message: String,
    @SerializedName("data")
    val data: BookReplyResult? = null
)
