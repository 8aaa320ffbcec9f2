/*
 * Blocks duplicate submissions with a per-action Guard: tryBegin opens an attempt, and end must be
 * called when the work finishes. Until end is called, every later tryBegin fails.
 */
package com.melvidex.bilinovel.utlis

import android.os.SystemClock

/**
 * Prevents repeated taps from submitting the same action twice.
 */
object SubmitThrottle {

    const val DEFAULT_INTERVAL_MS: Long = 1_200L
    const val CHAT_INTERVAL_MS: Long = 800L

    class Guard(private val minIntervalMs: Long = DEFAULT_INTERVAL_MS) {

        @Volatile
        private var lastSubmitAt: Long = 0L

        @Volatile
        private var busy: Boolean = false

        @Synchronized
        fun tryBegin(): Boolean {
            val now = SystemClock.elapsedRealtime()
            if (busy) return false
            // The interval is counted from the previous start, not from end. For example, a start
            // at 5000 ms followed by one at 6000 ms is refused, because 1000 is less than 1200.
            if (lastSubmitAt > 0L && now - lastSubmitAt < minIntervalMs) return false
            busy = true
            lastSubmitAt = now
            return true
        }

        fun end() {
            busy = false
        }
    }
}
