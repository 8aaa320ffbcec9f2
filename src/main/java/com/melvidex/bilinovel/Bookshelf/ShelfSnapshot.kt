/*
 * Bookshelf state: owner uid, revision, data and freshness flags, and books.
 */
package com.melvidex.bilinovel.Bookshelf

import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem

data class ShelfSnapshot(
    val uid: Long?,
    val revision: Long,
    val hasData: Boolean,
    val fresh: Boolean,
    val books: List<BookshelfItem>
)
