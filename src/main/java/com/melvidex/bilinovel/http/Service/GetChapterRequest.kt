package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * 获取章节目录-请求信息
 * @property articleid 小说id
 */
data class GetChapterRequest(
    @SerializedName("articleid") val articleid: Int
)
