/*
 * Sends a block or unblock request, builds a success flag and a message, then applies them on the
 * main thread.
 */
package com.melvidex.bilinovel.User

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun ChatConversationActivity.submitBlockChange(block: Boolean) {
    val result = try {
        val response = if (block) {
            apiService.blockPeer(peerId)
        } else {
            apiService.unblockPeer(peerId)
        }
        val body = response.body()
        // Success needs an HTTP 2xx status and a body code of 200, so HTTP 200 with body code 500
        // fails.
        val success = response.isSuccessful && body?.code == 200
        val fallbackMessage = if (block) "已拉黑" else "已取消拉黑"
        val failedMessageDefault = if (block) "拉黑失败" else "取消拉黑失败"
        val message = if (success) {
            body?.message?.takeIf { it.isNotBlank() } ?: fallbackMessage
        } else {
            // Missing or blank server text on failure becomes the default text plus the HTTP
            // status, for example 403.
            body?.message?.takeIf { it.isNotBlank() }
                ?: "$failedMessageDefault: ${response.code()}"
        }
        Pair(success, message)
    } catch (e: Exception) {
        Pair(false, if (block) "拉黑失败，请稍后重试" else "取消拉黑失败，请稍后重试")
    }

    withContext(Dispatchers.Main) {
        applyBlockResult(result, block)
    }
}
