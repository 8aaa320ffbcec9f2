/*
 * Gson model for the reply to a review delete request.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class DeleteBookReviewResponse(
    @SerializedName("code") val code: Int,
    @SerializedName("message") val message: String
)
