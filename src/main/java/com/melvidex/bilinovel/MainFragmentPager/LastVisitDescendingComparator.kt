/*
 * Orders BookshelfItem elements by lastvisit descending, so the most recently visited item sorts
 * first.
 */
package com.melvidex.bilinovel.MainFragmentPager

import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem
import java.util.Comparator

class LastVisitDescendingComparator<T> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            (o2 as BookshelfItem).lastvisit,
            (o1 as BookshelfItem).lastvisit
        )
    }
}
