/*
 * Allows pull-to-refresh only when the gesture began with the child already scrolled to the top.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

open class TopOnlySwipeRefreshLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : SwipeRefreshLayout(context, attrs) {
    private var startedBelowTop = false

    override fun canChildScrollUp(): Boolean {
        return startedBelowTop || super.canChildScrollUp()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // The flag is taken on ACTION_DOWN from the real child state and held until UP or
            // CANCEL. A gesture that starts lower and then scrolls to the top therefore cannot
            // trigger a refresh.
            startedBelowTop = isEnabled && super.canChildScrollUp()
        }
        val handled = super.dispatchTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            startedBelowTop = false
        }
        return handled
    }
}
