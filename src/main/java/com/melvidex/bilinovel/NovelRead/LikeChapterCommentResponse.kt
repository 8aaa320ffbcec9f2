/*
 * Gson model for the reply to a chapter-comment like request; the text is read from either
 * "message" or "msg", and data may be missing.
 */
package com.melvidex.bilinovel.NovelRead

import com.google.gson.annotations.SerializedName

data class LikeChapterCommentResponse(
    @SerializedName("code")
    val code: Int,

    @SerializedName(value = "message", alternate = ["msg"])
    val message: String,

    @SerializedName("data")
    val data: ChapterReactionData? = null
)
