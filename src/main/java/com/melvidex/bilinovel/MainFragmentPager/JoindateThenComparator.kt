/*
 * Uses the base comparator first and, only on a tie, orders by joindate descending. In that case
 * both elements must be BookshelfItem.
 */
package com.melvidex.bilinovel.MainFragmentPager

import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem
import java.util.Comparator

class JoindateThenComparator<T>(private val base: Comparator<T>) : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        val baseResult = base.compare(o1, o2)
        return if (baseResult != 0) {
            baseResult
        } else {
            compareValues(
                (o2 as BookshelfItem).joindate,
                (o1 as BookshelfItem).joindate
            )
        }
    }
}
