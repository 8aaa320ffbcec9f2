package com.melvidex.bilinovel.utlis

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.widget.ImageView
import android.widget.TextView

object ReactionUi {
    private const val DURATION_MS = 220L

    // Animates the icon tint and text color together from `fromColor` to `toColor`. With `animate` false,
    // or when both colors are equal, it just applies `toColor`. Any running animation is cancelled first;
    // returns the new animator (to be tracked by the caller) or null when not animating.
    fun applyColor(
        icon: ImageView,
        text: TextView,
        fromColor: Int,
        toColor: Int,
        animate: Boolean,
        running: ValueAnimator?,
    ): ValueAnimator? {
        // Cancelled first so an older animation cannot overwrite toColor afterwards.
        running?.cancel()
        if (!animate || fromColor == toColor) {
            icon.setColorFilter(toColor)
            text.setTextColor(toColor)
            return null
        }
        // ArgbEvaluator blends each channel, so the icon and text pass through intermediate colors
        // over 220 ms.
        return ValueAnimator.ofObject(ArgbEvaluator(), fromColor, toColor).apply {
            duration = DURATION_MS
            addUpdateListener {
                val color = it.animatedValue as Int
                icon.setColorFilter(color)
                text.setTextColor(color)
            }
            start()
        }
    }
}
