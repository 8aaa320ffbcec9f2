package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterRequestEntity

/**
 * 书籍章节数据。
 *
 * JSON 字段映射：
 *   articlename — 书籍名称
 *   articleid   — 书籍 ID
 *   chapters    — 章节列表（ChapterRequestEntity）
 */
data class ChapterData(
    @SerializedName("articlename") val articlename: String = "", // 书籍名称
    @SerializedName("articleid") val articleid: Int = 0,          // 书籍 ID
    @SerializedName("chapters") val chapters: List<ChapterRequestEntity>, // 章节列表
)
