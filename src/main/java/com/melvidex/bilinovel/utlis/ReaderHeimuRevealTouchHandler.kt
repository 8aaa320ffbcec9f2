/*
 * A tap on a ReaderHeimuSpan reveals it: down records the span and the position, a move beyond
 * touch slop cancels, and up marks the span revealed and redraws. Only one span stays revealed at
 * a time, because clear() hides the previous one.
 */
package com.melvidex.bilinovel.utlis

import android.view.ViewConfiguration
import android.widget.TextView

class ReaderHeimuRevealTouchHandler {
    private var pendingTextView: TextView? = null
    private var pendingSpan: ReaderHeimuSpan? = null
    private var downX = 0f
    private var downY = 0f
    private var touchSlop = 0
    private var revealedTextView: TextView? = null
    private var revealedSpan: ReaderHeimuSpan? = null

    fun isTracking(): Boolean = pendingSpan != null

    fun onDown(textView: TextView, localX: Int, localY: Int, eventX: Float, eventY: Float): Boolean {
        // Returns false and leaves the state unchanged when there is no span at the point;
        // otherwise clear() first hides any span revealed earlier.
        val span = textView.readerHeimuSpanAt(localX, localY) ?: return false
        clear()
        pendingTextView = textView
        pendingSpan = span
        downX = eventX
        downY = eventY
        touchSlop = ViewConfiguration.get(textView.context).scaledTouchSlop
        return true
    }

    fun onMove(eventX: Float, eventY: Float) {
        if (pendingSpan == null) return
        val dx = eventX - downX
        val dy = eventY - downY
        // Compares squared distances: with a slop of 8, a move of (6, 6) gives 72, which is more
        // than 64, so the tap is cancelled.
        if (dx * dx + dy * dy > touchSlop * touchSlop) {
            clear()
        }
    }

    /**
     * Returns false when no tap is pending, either because down found no span or because a move
     * cancelled it.
     */
    fun onUp(): Boolean {
        val textView = pendingTextView ?: return false
        val span = pendingSpan ?: return false
        pendingTextView = null
        pendingSpan = null
        span.isRevealed = true
        revealedTextView = textView
        revealedSpan = span
        textView.invalidate()
        return true
    }

    /**
     * Hides the revealed span as well as dropping the pending one, so a cancelled move also
     * re-covers the earlier reveal.
     */
    fun clear() {
        pendingTextView = null
        pendingSpan = null
        revealedSpan?.isRevealed = false
        revealedTextView?.invalidate()
        revealedTextView = null
        revealedSpan = null
    }
}
