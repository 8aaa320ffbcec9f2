/*
 * IOException for an incompatible client; classify ignores its CODE when the body is an object.
 */
package com.melvidex.bilinovel.http

import java.io.IOException

class ClientUpgradeRequiredException(
    message: String = MESSAGE,
) : IOException(message) {
    companion object {
        const val CODE = 501
        const val MESSAGE = "当前客户端不兼容，请升级至官方最新版本"
    }
}
