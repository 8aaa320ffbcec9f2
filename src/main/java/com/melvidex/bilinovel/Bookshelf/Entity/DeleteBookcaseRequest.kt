/*
 * Carries one required caseid, the same field each BookshelfItem holds.
 */
package com.melvidex.bilinovel.Bookshelf.Entity

data class DeleteBookcaseRequest(
    val caseid: Int  // 书架ID
)
