/*
 * Mirrors the process lifecycle into isForeground: ProcessLifecycleOwner calls onStart when the
 * first activity starts and onStop after the last one stops, and start() registers this observer.
 */
package com.melvidex.bilinovel.notification

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/** Whether any activity of the process is started; call start() on the main thread. */
object AppForegroundTracker : DefaultLifecycleObserver {
    /**
     * Not volatile; the guard relies on start() running on the main thread, so repeated calls add
     * no second observer.
     */
    private var started = false

    @Volatile
    var isForeground: Boolean = false
        private set

    fun start() {
        if (started) return
        started = true
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        isForeground = true
        NotificationDebugLog.d("app foreground")
    }

    override fun onStop(owner: LifecycleOwner) {
        isForeground = false
        NotificationDebugLog.d("app background")
    }
}
