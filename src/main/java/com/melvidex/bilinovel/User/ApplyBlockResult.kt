/*
 * Applies a block or unblock result by always clearing the in-flight flag and showing the message.
 */
package com.melvidex.bilinovel.User

import com.melvidex.bilinovel.utlis.ToastUtils

private fun ChatConversationActivity.applyBlockResult(result: Pair<Boolean, String>, block: Boolean) {
    isBlockRequestInFlight = false
    val (success, message) = result
    ToastUtils.showToast(this, message)
    // Only a success changes block state, and a successful block also discards the draft and the
    // quoted message.
    if (success) {
        isPeerBlocked = block
        renderBlockState()
        if (block) {
            inputMessage.setText("")
            clearQuotedMessage()
        }
    }
}
