/*
 * Carries a book to add to the bookcase; classid defaults to 0 and chapter fields to null.
 */
package com.melvidex.bilinovel.Bookshelf.Entity

data class AddBookcaseRequest (
    val articleid: Int,
    val articlename: String,
    val classid: Int = 0,
    val chapterid: Int? = null,
    val chaptername: String? = null,
    val chapterorder: Int? = null,
    val pageid: Int? = null
)
