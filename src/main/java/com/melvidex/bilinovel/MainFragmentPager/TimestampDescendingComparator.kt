/*
 * Sorts ReadingHistoryItem elements by timestamp descending, newest first. Any other element type
 * fails the cast.
 */
package com.melvidex.bilinovel.MainFragmentPager

import com.melvidex.bilinovel.Bookshelf.Entity.ReadingHistoryItem
import java.util.Comparator

class TimestampDescendingComparator<T> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return compareValues(
            (o2 as ReadingHistoryItem).timestamp,
            (o1 as ReadingHistoryItem).timestamp
        )
    }
}
