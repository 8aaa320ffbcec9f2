/*
 * Handles the result of marking the whole message center read: on success it clears both chat and
 * notice unread counts, shows a toast and reloads messages; otherwise it only shows a toast.
 */
package com.melvidex.bilinovel.User

import com.melvidex.bilinovel.message.MessageUnreadCenter
import com.melvidex.bilinovel.utlis.ToastUtils

internal fun UserMenuPageActivity.onMessageCenterMarked(succeeded: Boolean) {
    if (isFinishing || isDestroyed) return
    if (succeeded) {
        MessageUnreadCenter.clearChat()
        MessageUnreadCenter.clearNotice()
        ToastUtils.showToast(this, "\u5DF2\u5168\u90E8\u6807\u8BB0\u4E3A\u5DF2\u8BFB")
        loadMessages()
    } else {
        ToastUtils.showToast(this, "\u64CD\u4F5C\u5931\u8D25\uFF0C\u8BF7\u7A0D\u540E\u91CD\u8BD5")
    }
}
