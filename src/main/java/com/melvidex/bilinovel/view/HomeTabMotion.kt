package com.melvidex.bilinovel.view

import android.view.View
import android.view.ViewGroup

/**
 * Switches the home tab pages: the page of the selected tab fades in over the previous one, which
 * is hidden when the motion ends. [requested] is the last selected tab, even while its motion is
 * still running; [onEnter] runs before the page is shown, so its content can be attached first.
 */
class HomeTabMotion(
    private val pager: ViewGroup,
    private val slots: Map<Int, View>,
    private val onEnter: (Int) -> Unit,
) {
    var requested: Int = View.NO_ID
        private set

    fun select(tab: Int, animate: Boolean = true) {
        val target = slots[tab] ?: return
        val previous = slots[requested]
        finish()
        requested = tab
        onEnter(tab)
        target.visibility = View.VISIBLE
        if (!animate || previous == null || previous === target || !pager.isLaidOut) {
            finish()
            return
        }
        target.bringToFront()
        target.alpha = 0f
        target.translationY = SLIDE_DP * pager.resources.displayMetrics.density
        target.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(DURATION_MS)
            .withEndAction { if (requested == tab) finish() }
            .start()
    }

    /** Ends any running motion at once: only the requested page stays visible. */
    fun finish() {
        for ((tab, page) in slots) {
            page.animate().cancel()
            page.alpha = 1f
            page.translationY = 0f
            page.visibility = if (tab == requested) View.VISIBLE else View.GONE
        }
    }

    private companion object {
        const val DURATION_MS = 180L
        const val SLIDE_DP = 12f
    }
}
