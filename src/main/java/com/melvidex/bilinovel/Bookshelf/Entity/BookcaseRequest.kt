/*
 * Bookcase query parameters; the default classid -1 equals ALL_CLASS_ID.
 */
package com.melvidex.bilinovel.Bookshelf.Entity

data class BookcaseRequest (
    val classid: Int = -1,
    val sortorder: String = "lastupdate"
)
