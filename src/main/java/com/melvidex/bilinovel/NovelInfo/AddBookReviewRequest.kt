/*
 * Review request body with articleId and content; isSpoiler is an Int defaulting to 0 when not
 * given.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class AddBookReviewRequest(
    @SerializedName("articleId")
    val articleId: Int,
    @SerializedName("content")
    val content: String,
    @SerializedName("isSpoiler")
    val isSpoiler: Int = 0
)
