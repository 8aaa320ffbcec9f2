/*
 * Estimates server time from a sync point plus elapsed device time, and formats remaining time as
 * a countdown.
 */
package com.melvidex.bilinovel.ads

import java.util.Locale

internal data class AdFreeTime(
    val serverTimeMs: Long,
    val elapsedAtSyncMs: Long
) {
    fun now(elapsedMs: Long): Long {
        // Synced at 1_000_000 with elapsed 50_000, elapsed 110_000 gives 1_060_000.
        return serverTimeMs + (elapsedMs - elapsedAtSyncMs).coerceAtLeast(0L)
    }

    companion object {
        fun remaining(untilMs: Long, nowMs: Long): Long {
            return (untilMs - nowMs).coerceAtLeast(0L)
        }

        fun format(remainingMs: Long): String {
            // Rounds up to whole seconds: 1001 ms shows 00:00:02; hours do not wrap at 24.
            val sec = remainingMs.coerceAtLeast(0L).let { (it + 999) / 1000 }
            val hours = sec / 3600
            val minutes = sec / 60 % 60
            val seconds = sec % 60
            return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, seconds)
        }

        fun isNewReward(untilMs: Long, serverTimeMs: Long, previousUntilMs: Long): Boolean {
            return untilMs > serverTimeMs && untilMs > previousUntilMs
        }
    }
}
