/*
 * Applies the base comparator first and breaks ties by larger caseid first. Elements are cast to
 * BookshelfItem only when the base comparator returns zero.
 */
package com.melvidex.bilinovel.MainFragmentPager

import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem
import java.util.Comparator

class CaseIdThenComparator2<T>(private val base: Comparator<T>) : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        val baseResult = base.compare(o1, o2)
        return if (baseResult != 0) {
            baseResult
        } else {
            compareValues(
                (o2 as BookshelfItem).caseid,
                (o1 as BookshelfItem).caseid
            )
        }
    }
}
