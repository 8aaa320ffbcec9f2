/*
 * Tracks one startup wait window for an API failure notice: start arms it once, delayUntilCheck
 * reports milliseconds left of the wait, shouldShow is true once it has elapsed, and markShown or
 * recovered disarms it.
 */
package com.melvidex.bilinovel.http

class ApiFailurePolicy(private val clock: () -> Long = { System.nanoTime() / 1_000_000L }) {
    private var started = false
    private var waiting = false
    private var shown = false
    private var startedAt = 0L

    fun start(): Boolean {
        if (started) return false
        started = true
        waiting = true
        startedAt = clock()
        return true
    }

    fun shouldShow(): Boolean {
        return delayUntilCheck() == 0L
    }

    // Null once disarmed; e.g. 1200 ms after start returns 1800, and 3500 ms after returns 0.
    fun delayUntilCheck(): Long? {
        if (!waiting || shown) return null
        val remaining = STARTUP_WAIT_MS - (clock() - startedAt)
        return if (remaining < 0) 0L else remaining
    }

    fun markShown() {
        shown = true
        waiting = false
    }

    fun recovered() {
        waiting = false
    }

    companion object {
        const val STARTUP_WAIT_MS = 3_000L
    }
}
