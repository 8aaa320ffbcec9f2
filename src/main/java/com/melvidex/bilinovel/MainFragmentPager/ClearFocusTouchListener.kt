/*
 * Clears the QuanziFragment search focus whenever a touch starts on the RecyclerView (action 0 is
 * ACTION_DOWN). It returns false, so the list still receives and handles the touch itself.
 */
package com.melvidex.bilinovel.MainFragmentPager

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class ClearFocusTouchListener(private val fragment: QuanziFragment) : RecyclerView.SimpleOnItemTouchListener() {
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (e.action == 0) {
            fragment.clearSearchFocus()
        }
        return false
    }
}
