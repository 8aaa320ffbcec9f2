/*
 * Holds a book's stored descriptive strings, with empty text for any absent field.
 */
package com.melvidex.bilinovel.utlis

data class BookmarkMetadata(
    val articleName: String = "",
    val author: String = "",
    val poster: String = "",
    val intro: String = ""
)
