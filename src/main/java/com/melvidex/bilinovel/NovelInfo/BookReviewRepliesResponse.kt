/*
 * Gson envelope for a review-replies request; the message is read from either a "message" or a
 * "msg" key, and data may be null.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class BookReviewRepliesResponse(
    @SerializedName("code") val code: Int,
    @SerializedName("message", alternate = ["msg"]) val message: String,
    @SerializedName("data") val data: BookReviewRepliesData?
)
