/*
 * Carries one required articleid; unlike BookshelfItem, it has no default value.
 */
package com.melvidex.bilinovel.Bookshelf.Entity

data class CheckBookcaseRequest(
    val articleid: Int  // 书籍ID
)
