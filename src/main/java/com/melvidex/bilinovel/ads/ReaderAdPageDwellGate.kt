/*
 * Times how long the reader stays on one page, identified by a Long key, and releases the page
 * once the required dwell has passed. enter starts timing unless the key is already completed.
 * canLeave marks the active page completed when its time runs out, so later visits pass at once.
 * clear stops timing, and reset also forgets completed pages.
 */
package com.melvidex.bilinovel.ads

internal class ReaderAdPageDwellGate(private val requiredDwellMs: Long) {
    private val completedPageKeys = mutableSetOf<Long>()
    private var activePageKey: Long? = null
    private var enteredAtMs: Long = 0L

    init {
        require(requiredDwellMs >= 0L)
    }

    fun isCompleted(pageKey: Long): Boolean = pageKey in completedPageKeys

    fun enter(pageKey: Long, nowMs: Long): Boolean {
        // A completed page starts no timer, and false tells the caller no wait applies.
        if (pageKey in completedPageKeys) {
            activePageKey = null
            enteredAtMs = 0L
            return false
        }
        activePageKey = pageKey
        enteredAtMs = nowMs
        return true
    }

    fun clear() {
        activePageKey = null
        enteredAtMs = 0L
    }

    fun complete(pageKey: Long) {
        completedPageKeys.add(pageKey)
        if (activePageKey == pageKey) {
            activePageKey = null
            enteredAtMs = 0L
        }
    }

    fun reset() {
        clear()
        completedPageKeys.clear()
    }

    fun remainingMs(pageKey: Long, nowMs: Long): Long {
        // Only the active page has time left, so any other key reports 0.
        if (activePageKey != pageKey) return 0L
        return (requiredDwellMs - (nowMs - enteredAtMs).coerceAtLeast(0L)).coerceAtLeast(0L)
    }

    fun remainingSeconds(pageKey: Long, nowMs: Long): Int {
        val ms = remainingMs(pageKey, nowMs)
        // This rounds up, so 1001 ms gives 2 and 1000 ms gives 1.
        return if (ms == 0L) 0 else ((ms + 999L) / 1000L).toInt()
    }

    fun canLeave(pageKey: Long, nowMs: Long): Boolean {
        if (pageKey in completedPageKeys) return true
        val canLeave = remainingMs(pageKey, nowMs) == 0L
        // Only the active page is recorded as completed, so keys that were never entered stay
        // uncompleted.
        if (canLeave && activePageKey == pageKey) {
            complete(pageKey)
        }
        return canLeave
    }
}
