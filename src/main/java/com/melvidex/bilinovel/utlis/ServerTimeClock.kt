/*
 * Estimates server time in seconds from the newest server timestamp plus the monotonic time
 * elapsed since it arrived, and uses wall-clock time until the first sync.
 */
package com.melvidex.bilinovel.utlis

class ServerTimeClock(
    private val elapsedMillis: () -> Long,
    private val wallMillis: () -> Long,
) {
    @Volatile
    private var observation: Observation? = null

    fun nowSeconds(): Long {
        val observed = observation ?: return wallMillis() / 1_000L
        // For example, a server time of 1_000_000 ms seen at elapsed 5_000, read at elapsed 8_500,
        // returns 1003.
        val elapsed = (elapsedMillis() - observed.elapsedMillis).coerceAtLeast(0L)
        return (observed.serverMillis + elapsed) / 1_000L
    }

    @Synchronized
    fun synchronize(serverMillis: Long) {
        if (serverMillis <= 0L || serverMillis <= (observation?.serverMillis ?: 0L)) {
            return
        }
        observation = Observation(serverMillis, elapsedMillis())
    }

    data class Observation(
        val serverMillis: Long,
        val elapsedMillis: Long,
    )
}
