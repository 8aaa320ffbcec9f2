/*
 * Request body carrying a case id plus optional chapter, order and page position.
 */
package com.melvidex.bilinovel.Bookshelf.Entity

data class UpdateProgressRequest(
    val caseid: Int,
    val chapterid: Int?,
    val chaptername: String?,
    val chapterorder: Int?,
    val pageid: Int?
)
