/*
 * Holds one book's saved reading position as built by BookmarkManager.getAllBookmarks.
 */
package com.melvidex.bilinovel.utlis

data class BookmarkInfo(
    val articleId: Int,
    val chapterId: Int,
    val position: Int,
    val timestamp: Long
)
