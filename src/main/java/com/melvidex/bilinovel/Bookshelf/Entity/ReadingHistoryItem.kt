package com.melvidex.bilinovel.Bookshelf.Entity

/**
 * 阅读历史记录项实体类
 */
data class ReadingHistoryItem(
    val articleId: Int,              // 小说ID
    val articleName: String,         // 小说名称
    val author: String,              // 作者
    val poster: String,              // 封面URL
    val chapterId: Int,              // 章节ID
    val chapterName: String,         // 章节名称
    val position: Int,               // 阅读位置
    val timestamp: Long,             // 最后阅读时间
    val intro: String = ""           // 简介（可选）
)
