package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * 获取自己在某章节的评论
 */
data class GetMyChapterCommentRequest(
    @SerializedName("chapterId") val chapterId: Int
)
