/*
 * Holds one server time under a lock; sync records it together with the elapsed-clock reading, and
 * now advances from that pair.
 */
package com.melvidex.bilinovel.security

/**
 * 同步后以服务器时间加上经过的时长计算当前时间；未同步时使用传入的墙上时间。
 */
class AttestationClock {
    private var serverTimeMs: Long? = null
    private var elapsedAtSyncMs = 0L

    /**
     * If elapsedMs is below the reading at sync, the gap counts as zero, so the result never falls
     * before the synced server time.
     */
    @Synchronized
    fun now(wallTimeMs: Long, elapsedMs: Long): Long =
        serverTimeMs?.plus((elapsedMs - elapsedAtSyncMs).coerceAtLeast(0L)) ?: wallTimeMs

    @Synchronized
    fun sync(serverMs: Long, elapsedMs: Long): Boolean {
        // Rejects zero, negative values and values above Long.MAX_VALUE / 2, leaving any earlier
        // sync in place.
        if (serverMs <= 0L || serverMs > Long.MAX_VALUE / 2) return false
        serverTimeMs = serverMs
        elapsedAtSyncMs = elapsedMs
        return true
    }
}
