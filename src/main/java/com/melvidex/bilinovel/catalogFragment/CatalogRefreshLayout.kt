/*
 * Pull-to-refresh container for the catalog list. On a touch-down while the child is at its top,
 * it asks ancestors not to intercept the gesture, and finishPull ends refreshing after a short
 * delay.
 */
package com.melvidex.bilinovel.catalogFragment

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.melvidex.bilinovel.utlis.TopOnlySwipeRefreshLayout

class CatalogRefreshLayout(context: Context, attrs: AttributeSet) :
    TopOnlySwipeRefreshLayout(context, attrs) {

    init {
        isNestedScrollingEnabled = false
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN && !canChildScrollUp()) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return super.dispatchTouchEvent(event)
    }

    fun finishPull() {
        if (isRefreshing) {
            // Posts the reset 220 ms later on the view's handler. A call while not refreshing
            // posts nothing.
            postDelayed({ isRefreshing = false }, 220)
        }
    }
}
