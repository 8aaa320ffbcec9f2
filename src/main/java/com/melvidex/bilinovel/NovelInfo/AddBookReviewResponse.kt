/*
 * Uses the same code and message mapping as AddBookReviewReplyResponse; data holds an
 * AddBookReviewData or null.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class AddBookReviewResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message", alternate = ["msg"])
    val message: String,
    @SerializedName("data")
    val data: AddBookReviewData?
)
