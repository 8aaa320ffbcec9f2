/*
 * Sends version-check diagnostics to Android's Log under one fixed tag. e passes the throwable to
 * Log.e only when one is given, so a stack trace is printed only then.
 */
package com.melvidex.bilinovel.utlis

import android.util.Log

/**
 * 版本检查模块集中化日志适配器。
 *
 * 版本检查链路的诊断日志统一使用 tag `BiliNovel/VersionCheck`。
 */
object VersionCheckLog {
    private const val TAG = "BiliNovel/VersionCheck"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun w(message: String) {
        Log.w(TAG, message)
    }

    fun e(message: String, throwable: Throwable? = null) {
        if (throwable != null) Log.e(TAG, message, throwable) else Log.e(TAG, message)
    }

    /** 当前 App 版本号描述 */
    fun appVersion(): String =
        "App-Version-Code=64, App-Version-Name=1.77.8"
}
