/*
 * Adds a horizontal divider line between the review rows of a RecyclerView, with its thickness and
 * color taken from resources. Both ends are inset. The start inset sums the side margin, avatar
 * size and column gap, for example 16 + 40 + 12 = 68 px. No line is drawn after the last row. Each
 * call adds another decoration, so call it once per list.
 */
package com.melvidex.bilinovel.NovelInfo

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.divider.MaterialDividerItemDecoration
import com.melvidex.bilinovel.R

fun RecyclerView.addBookReviewDividers() {
    val inset = resources.getDimensionPixelSize(R.dimen.book_review_side)
    val avatarSize = resources.getDimensionPixelSize(R.dimen.book_review_avatar)
    val columnGap = resources.getDimensionPixelSize(R.dimen.book_review_column_gap)
    addItemDecoration(
        MaterialDividerItemDecoration(context, MaterialDividerItemDecoration.VERTICAL).also { divider ->
            divider.dividerThickness = resources.getDimensionPixelSize(R.dimen.review_line_thickness)
            divider.dividerColor = ContextCompat.getColor(context, R.color.novel_detail_line)
            divider.dividerInsetEnd = inset
            // Start the line at the review text, past the avatar column.
            divider.dividerInsetStart = inset + avatarSize + columnGap
            divider.isLastItemDecorated = false
        }
    )
}
