/*
 * A single process-wide server clock built from elapsed realtime and wall-clock time, which
 * synchronize and nowSeconds forward to.
 */
package com.melvidex.bilinovel.utlis

import android.os.SystemClock

object ApiServerClock {
    private val clock = ServerTimeClock(
        SystemClock::elapsedRealtime,
        System::currentTimeMillis,
    )

    fun synchronize(serverMillis: Long) = clock.synchronize(serverMillis)

    fun nowSeconds(): Long = clock.nowSeconds()
}
