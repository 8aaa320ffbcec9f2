/*
 * Maps a zero-based retry index to a backoff delay, or null for indexes outside the table.
 */
package com.melvidex.bilinovel.ads

/**
 * Ad load retry backoff delays.
 */
internal object AdLoadRetryPolicy {

    private val retryDelaysMs = longArrayOf(
        5_000L,
        15_000L,
        30_000L
    )

    fun delayMs(retryIndex: Int): Long? {
        return retryDelaysMs.getOrNull(retryIndex)
    }
}
