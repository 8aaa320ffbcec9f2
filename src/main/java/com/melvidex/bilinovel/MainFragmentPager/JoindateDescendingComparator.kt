/*
 * Orders BookshelfItem elements by joindate, largest first, by swapping the operands passed to
 * compareValues.
 */
package com.melvidex.bilinovel.MainFragmentPager

import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem
import java.util.Comparator

class JoindateDescendingComparator<T> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            (o2 as BookshelfItem).joindate,
            (o1 as BookshelfItem).joindate
        )
    }
}
