/*
 * Returns one random UUID per installation, kept in the private app_attestation preferences; the
 * first call creates and saves it, and later calls read it back.
 */
package com.melvidex.bilinovel.security

import android.content.Context
import java.util.UUID

/**
 * 存储本次应用安装的证明标识符。
 */
object AppInstallationIdentity {
    /**
     * 读取或创建单个安装 ID。
     */
    @Synchronized
    fun get(context: Context): String {
        val preferences = context.applicationContext
            .getSharedPreferences("app_attestation", Context.MODE_PRIVATE)
        return preferences.getString(KEY_ID, null) ?: UUID.randomUUID().toString().also {
            // @Synchronized keeps two threads in this process from each creating a different ID,
            // and commit writes before get returns.
            preferences.edit().putString(KEY_ID, it).commit()
        }
    }

    private const val KEY_ID = "installation_id"
}
