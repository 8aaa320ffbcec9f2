/*
 * A transition that flies a title TextView from a fixed on-screen rectangle to its laid-out
 * position. Both capture phases record the view's screen bounds under one key. createAnimator
 * builds the flight from the fixed origin to the captured end bounds. flight can also be called
 * directly, using the title's current bounds and an optional fade-in. The title starts offset and
 * shrunk, animates its translation and scale back to neutral, and all of these properties are
 * reset when the animation ends.
 */
package com.melvidex.bilinovel.NovelInfo

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.graphics.Rect
import android.transition.Transition
import android.transition.TransitionValues
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import kotlin.math.min

internal class BookTitleMotion(
    private val origin: Rect,
    private val sourceTextSize: Float
) : Transition() {

    private val boundsKey = "bilinovel:title:bounds"

    /**
     * Start values are captured the same way; createAnimator only needs them to be non-null.
     */
    override fun captureStartValues(values: TransitionValues) = captureEndValues(values)

    override fun captureEndValues(values: TransitionValues) {
        values.values[boundsKey] = screenBounds(values.view)
    }

    override fun getTransitionProperties(): Array<String> = arrayOf(boundsKey)

    override fun createAnimator(
        root: ViewGroup,
        start: TransitionValues?,
        end: TransitionValues?
    ): Animator? {
        val title = end?.view as? TextView ?: return null
        val destination = end.values[boundsKey] as? Rect ?: return null
        // There is no animation when nothing was captured at the start or when the destination has
        // zero area.
        return if (start != null && !destination.isEmpty) flight(title, destination, fadeIn = false) else null
    }

    fun flight(title: TextView, destination: Rect = screenBounds(title), fadeIn: Boolean = false): Animator {
        // The width is taken inside the padding, and the floor of 1 prevents division by zero for
        // collapsed views.
        val destinationWidth = (destination.width() - title.paddingLeft - title.paddingRight).coerceAtLeast(1)
        // Example: a source text size of 16px against a title size of 24px gives 0.67, and an
        // origin width of 300 over a content width of 600 gives 0.5, so the smaller value, 0.5, is
        // used, kept within 0.2 to 1.
        val fittedScale =
            min(sourceTextSize / title.textSize, origin.width().toFloat() / destinationWidth)
                .coerceIn(0.2f, 1f)
        val dx = origin.exactCenterX() - destination.exactCenterX()
        val dy = origin.exactCenterY() - destination.exactCenterY()
        val values = mutableListOf(
            PropertyValuesHolder.ofFloat(View.TRANSLATION_X, dx, 0f),
            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, dy, 0f),
            PropertyValuesHolder.ofFloat(View.SCALE_X, fittedScale, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, fittedScale, 1f)
        )
        if (fadeIn) values += PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)
        return ObjectAnimator.ofPropertyValuesHolder(title, *values.toTypedArray()).apply {
            addListener(object : AnimatorListenerAdapter() {
                // Restores neutral values, alpha included, so a finished or cancelled flight
                // leaves the title in its laid-out state.
                override fun onAnimationEnd(animation: Animator) {
                    title.translationX = 0f
                    title.translationY = 0f
                    title.scaleX = 1f
                    title.scaleY = 1f
                    title.alpha = 1f
                }
            })
        }
    }

    companion object {
        fun screenBounds(view: View): Rect {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            return Rect(location[0], location[1], location[0] + view.width, location[1] + view.height)
        }
    }
}
