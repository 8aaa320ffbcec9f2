package com.melvidex.bilinovel.Bookshelf.Entity

import com.google.gson.annotations.SerializedName

/**
 * Every field has a default, so Kotlin generates a no-arg constructor and Gson keeps these
 * defaults for absent keys; pageid falls back to 1 and rGroup stays null.
 */
data class BookshelfItem(
    val caseid: Int = 0,  // 书架ID，用于移除操作
    val articleid: Int = 0,  // 文章ID
    val articlename: String = "",  // 文章名
    val author: String = "",  // 作者
    val intro: String = "",  // 简介
    val poster: String = "",  // 封面URL
    val chapterid: Int = 0,  // 阅读章节ID
    val chaptername: String = "",  // 当前阅读章节名
    val chapterorder: Int = 0,  // 当前阅读章节排序
    val pageid: Int = 1,  // 当前阅读页码
    val joindate: Int = 0,  // 加入书架日期
    val lastvisit: Int = 0,  // 上次访问时间
    val lastupdate: Int = 0,  // 小说最新更新时间
    val lastchapter: String = "",  // 小说最新章节名
    val lastchapterid: Int = 0,  // 小说最新章节ID
    val progress: Int = 0,  // 阅读进度
    val words: Int = 0,  // 总字数
    val allvote: Int = 0,  // 总投票数
    val goodnum: Int = 0,  // 好评数
    val classid: Int = 0,  // 分类ID
    @SerializedName("rgroup") val rGroup: Int? = null  // 可能为null
)
