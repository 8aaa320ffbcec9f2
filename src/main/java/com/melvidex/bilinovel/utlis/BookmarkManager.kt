/*
 * Stores per-book reading bookmarks in a SharedPreferences file chosen once at construction: one
 * file per user id, or a single guest file. Each book's values sit under keys of the form
 * "article_<id>_<field>". saveBookmark writes the position fields and saveBookmarkMetadata writes
 * the descriptive strings, while deleteBookmark removes both groups. The chapter key marks that a
 * bookmark exists: hasBookmark checks for it, and getAllBookmarks finds books by scanning for it,
 * then reads the other fields through the single-value getters.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.content.SharedPreferences

/**
 * 书签管理器工具类
 * 用于管理每本书的最后阅读位置（书签功能）
 * 支持按用户ID隔离数据
 */
class BookmarkManager(context: Context, userId: Int? = null) {

    /**
     * An explicit userId wins over the stored uid. The file is fixed when the instance is built,
     * so a later change to the "uid" in the "user" prefs does not redirect an existing instance.
     */
    private val prefs: SharedPreferences = if (userId != null) {
        // 使用指定的用户ID
        context.getSharedPreferences("bookmarks_user_$userId", Context.MODE_PRIVATE)
    } else {
        // 获取当前登录用户ID（如果未登录则返回-1）
        val currentUid = context.getSharedPreferences("user", Context.MODE_PRIVATE)
            .getInt("uid", -1)
        
        // -1 is also the default returned when no uid is stored at all.
        if (currentUid != -1) {
            // 用户已登录，使用用户特定的 SharedPreferences
            context.getSharedPreferences("bookmarks_user_$currentUid", Context.MODE_PRIVATE)
        } else {
            // 用户未登录，使用游客模式（单一文件）
            context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE)
        }
    }

    /**
     * 删除书签
     */
    fun deleteBookmark(articleId: Int) {
        // Position and metadata keys are dropped in one edit, written asynchronously by apply().
        prefs.edit().apply {
            remove("article_${articleId}_chapter")
            remove("article_${articleId}_position")
            remove("article_${articleId}_char_offset")
            remove("article_${articleId}_timestamp")
            remove("article_${articleId}_article_name")
            remove("article_${articleId}_author")
            remove("article_${articleId}_poster")
            remove("article_${articleId}_intro")
            apply()
        }
    }

    /**
     * 获取所有书签列表
     */
    fun getAllBookmarks(): List<BookmarkInfo> {
        val bookmarks = mutableListOf<BookmarkInfo>()
        val allEntries = prefs.all
        
        // 提取所有书签的 articleId
        val articleIds = mutableSetOf<Int>()
        // Example: the key "article_42_chapter" yields "42", while a non-numeric middle part is
        // skipped by toIntOrNull.
        for (key in allEntries.keys) {
            if (key.startsWith("article_") && key.endsWith("_chapter")) {
                val articleIdStr = key.substringAfter("article_").substringBefore("_chapter")
                articleIdStr.toIntOrNull()?.let { articleIds.add(it) }
            }
        }
        
        // 为每个 articleId 构建 BookmarkInfo
        for (articleId in articleIds) {
            val chapterId = getBookmarkChapterId(articleId)
            val position = getBookmarkPosition(articleId)
            val timestamp = getBookmarkTimestamp(articleId)
            
            // A stored chapter of -1 matches the getter's "absent" default, so such entries are
            // left out of the list.
            if (chapterId != -1) {
                bookmarks.add(
                    BookmarkInfo(
                        articleId = articleId,
                        chapterId = chapterId,
                        position = position,
                        timestamp = timestamp
                    )
                )
            }
        }
        
        // 按时间戳降序排序（最新的在前面）
        return bookmarks.sortedByDescending { it.timestamp }
    }

    /**
     * 获取指定书籍的书签章节ID
     */
    fun getBookmarkChapterId(articleId: Int): Int {
        return prefs.getInt("article_${articleId}_chapter", -1)
    }

    /**
     * 获取指定书籍的书签字符偏移量（精确到字符）
     */
    fun getBookmarkCharOffset(articleId: Int): Int {
        return prefs.getInt("article_${articleId}_char_offset", -1)
    }

    /**
     * 获取指定书籍的书签元数据（书名、作者、海报、简介）
     */
    fun getBookmarkMetadata(articleId: Int): BookmarkMetadata {
        // Missing fields come back as empty strings, never null.
        return BookmarkMetadata(
            articleName = prefs.getString("article_${articleId}_article_name", "") ?: "",
            author = prefs.getString("article_${articleId}_author", "") ?: "",
            poster = prefs.getString("article_${articleId}_poster", "") ?: "",
            intro = prefs.getString("article_${articleId}_intro", "") ?: ""
        )
    }

    /**
     * 获取指定书籍的书签滚动位置
     */
    fun getBookmarkPosition(articleId: Int): Int {
        return prefs.getInt("article_${articleId}_position", 0)
    }

    /**
     * 获取指定书籍的书签时间戳
     */
    fun getBookmarkTimestamp(articleId: Int): Long {
        // A missing timestamp reads as 0, so such entries sort last in getAllBookmarks.
        return prefs.getLong("article_${articleId}_timestamp", 0)
    }

    /**
     * 判断指定书籍是否有书签
     */
    fun hasBookmark(articleId: Int): Boolean {
        // Only the chapter key is tested, so a book with saved metadata alone reports false.
        return prefs.contains("article_${articleId}_chapter")
    }

    /**
     * 保存指定书籍的书签
     * @param articleId 书籍ID
     * @param chapterId 章节ID
     * @param scrollPosition 滚动位置
     * @param charOffset 字符偏移量（精确到字符级别，-1表示未保存）
     */
    fun saveBookmark(articleId: Int, chapterId: Int, scrollPosition: Int = 0, charOffset: Int = -1) {
        prefs.edit().apply {
            putInt("article_${articleId}_chapter", chapterId)
            putInt("article_${articleId}_position", scrollPosition)
            putInt("article_${articleId}_char_offset", charOffset)
            // The save time in epoch milliseconds is what getAllBookmarks sorts by. Metadata keys
            // are left untouched here.
            putLong("article_${articleId}_timestamp", System.currentTimeMillis())
            apply()
        }
    }

    /**
     * 保存指定书籍的书签元数据（书名、作者、海报、简介）
     */
    fun saveBookmarkMetadata(articleId: Int, articleName: String = "", author: String = "", poster: String = "", intro: String = "") {
        // Ids of zero or below are ignored. Blank arguments skip their key, which keeps earlier
        // stored text instead of overwriting it with empty text.
        if (articleId <= 0) return
        
        prefs.edit().apply {
            if (articleName.isNotBlank()) {
                putString("article_${articleId}_article_name", articleName)
            }
            if (author.isNotBlank()) {
                putString("article_${articleId}_author", author)
            }
            if (poster.isNotBlank()) {
                putString("article_${articleId}_poster", poster)
            }
            if (intro.isNotBlank()) {
                putString("article_${articleId}_intro", intro)
            }
            apply()
        }
    }
}
