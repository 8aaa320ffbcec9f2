/*
 * Holds a reaction reply: the caller's own reaction, a type, and like and dislike counts.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class BookReactionResult(
    @SerializedName("myReaction") val myReaction: Int = 0,
    @SerializedName("type") val type: Int = 0,
    @SerializedName("likeNum") val likeNum: Int = 0,
    @SerializedName("badNum") val badNum: Int = 0
)
