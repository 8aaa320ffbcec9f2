/*
 * Adds up how long the reader has spent scrolling over any number of start/stop spans, and reports
 * whether that total, rounded up to whole seconds, meets an interval. startScroll opens a span and
 * stopScroll adds it to the total. reset zeroes the total but keeps an open span, now counted from
 * the reset time, while clear drops both.
 */
package com.melvidex.bilinovel.ads

internal class ReaderAdMotionTimer {
    private var scrollStartedAtMs: Long? = null
    private var accumulatedScrollMs: Long = 0L

    fun startScroll(nowMs: Long) {
        if (scrollStartedAtMs == null) {
            scrollStartedAtMs = nowMs
        }
    }

    fun stopScroll(nowMs: Long) {
        val startedAt = scrollStartedAtMs ?: return
        // Coercing to zero keeps a clock that ran backwards from shrinking the total.
        accumulatedScrollMs += (nowMs - startedAt).coerceAtLeast(0L)
        scrollStartedAtMs = null
    }

    fun reset(nowMs: Long) {
        accumulatedScrollMs = 0L
        if (scrollStartedAtMs != null) {
            scrollStartedAtMs = nowMs
        }
    }

    fun clear() {
        scrollStartedAtMs = null
        accumulatedScrollMs = 0L
    }

    fun hasReached(intervalMs: Long, nowMs: Long): Boolean {
        if (intervalMs <= 0L) {
            return true
        }
        val runningMs = scrollStartedAtMs?.let { startedAt ->
            (nowMs - startedAt).coerceAtLeast(0L)
        } ?: 0L
        val scrolledMs = accumulatedScrollMs + runningMs
        // For example, 1001 ms rounds up to 2000, so a 2000 ms interval counts as reached.
        return scrolledMs.ceilToWholeSeconds() >= intervalMs
    }

    private fun Long.ceilToWholeSeconds(): Long {
        if (this == 0L) return 0L
        return ((this - 1L) / 1000L + 1L) * 1000L
    }
}
