/*
 * Turns a catalog load error into a user-facing message. An upgrade-required error is checked
 * first, then an error message that mentions integrity or device signature, and anything else gets
 * a generic tap-to-retry text.
 */
package com.melvidex.bilinovel.catalogFragment

import com.melvidex.bilinovel.http.ClientUpgradeRequiredException

object CatalogLoadFailure {
    fun message(error: Throwable): String {
        return when {
            requiresUpgrade(error) -> "当前客户端无法加载目录，请升级至官方最新版本"
            (error.message ?: "").contains("完整性") || (error.message ?: "").contains("设备签名") ->
                "设备完整性校验未通过，请检查安装包签名和设备状态后重试"
            else -> "目录加载失败，点击重试"
        }
    }

    fun requiresUpgrade(error: Throwable): Boolean = error is ClientUpgradeRequiredException
}
