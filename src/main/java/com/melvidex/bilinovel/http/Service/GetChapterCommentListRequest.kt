package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * 获取章节评论-请求信息
 * @property articleId 文章ID
 * @property chapterId 章节ID
 * @property pageNum 页码
 * @property pageSize 页大小
 */
data class GetChapterCommentListRequest(
    @SerializedName("articleId") val articleId: Int,
    @SerializedName("chapterId") val chapterId: Int,
    @SerializedName("pageNum") val pageNum: Int = 1,
    @SerializedName("pageSize") val pageSize: Int = 10
)
