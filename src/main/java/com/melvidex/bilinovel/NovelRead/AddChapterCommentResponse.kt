package com.melvidex.bilinovel.NovelRead

import com.google.gson.annotations.SerializedName

/**
 * 添加章节评论响应
 */
data class AddChapterCommentResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message", alternate = ["msg"])
    val message: String,
    @SerializedName("data")
    val data: AddChapterCommentData?
)
