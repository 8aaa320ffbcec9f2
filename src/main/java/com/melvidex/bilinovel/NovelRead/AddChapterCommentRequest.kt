package com.melvidex.bilinovel.NovelRead

import com.google.gson.annotations.SerializedName

/**
 * 添加章节评论请求
 */
data class AddChapterCommentRequest(
    @SerializedName("articleId")
    val articleId: Int,
    @SerializedName("chapterId")
    val chapterId: Int,
    @SerializedName("content")
    val content: String,
    @SerializedName("isSpoiler")
    val isSpoiler: Int = 0
)
