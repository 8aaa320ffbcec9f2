/*
 * Holds a user's book review count and received reply count, each defaulting to 0.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class MyBookReviewStats(
    @SerializedName("reviewCount") val reviewCount: Int = 0,
    @SerializedName("replyReceivedCount") val replyReceivedCount: Int = 0
)
