package com.melvidex.bilinovel.notification

import android.util.Log

/** Logcat trail (tag NotificationDebug) for the notice socket, permission and system notifications. */
object NotificationDebugLog {
    private const val TAG = "NotificationDebug"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun e(message: String, error: Throwable? = null) {
        Log.e(TAG, message, error)
    }
}
