/*
 * Gson-mapped reply for a single book review: a status code, a message read from either "message"
 * or "msg", and the review itself, which may be null.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class BookReviewDetailResponse(
    @SerializedName("code") val code: Int,
    @SerializedName("message", alternate = ["msg"]) val message: String,
    @SerializedName("data") val data: BookReviewItem?
)
