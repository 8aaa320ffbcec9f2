/*
 * Picks a text color for a numeric rating from four bands and applies it to a TextView.
 */
package com.melvidex.bilinovel.utlis

import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melvidex.bilinovel.R

object RatingColorUtils {
    fun applyRatingColor(textView: TextView, rating: Double) {
        // Each band's upper bound is exclusive: 5.9 is low, 6.0 is medium-low, 8.99 is
        // medium-high, and 9.0 or more is high. NaN fails every check and lands in high.
        val colorRes = when {
            rating < 6.0 -> R.color.rating_low
            rating < 7.0 -> R.color.rating_medium_low
            rating < 9.0 -> R.color.rating_medium_high
            else -> R.color.rating_high
        }
        textView.setTextColor(ContextCompat.getColor(textView.context, colorRes))
    }
}
