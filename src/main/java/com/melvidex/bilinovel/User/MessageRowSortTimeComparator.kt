/*
 * Sorts message rows by sortTime in descending order, because it compares right against left.
 */
package com.melvidex.bilinovel.User

class MessageRowSortTimeComparator<T : Any?> : Comparator<T> {
    override fun compare(
        left: T,
        right: T
    ): Int {
        // Both items are cast to MessageRow, so any other element type throws ClassCastException.
        return compareValues(
            (right as UserMenuPageActivity.MessageRow).sortTime,
            (left as UserMenuPageActivity.MessageRow).sortTime
        )
    }
}
