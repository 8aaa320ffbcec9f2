package com.melvidex.bilinovel.User

import com.melvidex.bilinovel.message.MessageUnreadCenter
import com.melvidex.bilinovel.utlis.ToastUtils
import kotlin.jvm.internal.Ref

internal fun UserMenuPageActivity.onInteractionNotificationsMarked(
    succeeded: Boolean,
    changedCount: Ref.IntRef
) {
    if (isFinishing || isDestroyed) return
    if (succeeded) {
        // Lowers the unread count by the number actually changed, then reloads to show the read
        // state.
        MessageUnreadCenter.decrementNotice(changedCount.element)
        ToastUtils.showToast(this, "\u5DF2\u5168\u90E8\u6807\u8BB0\u4E3A\u5DF2\u8BFB")
        loadInteractionNotices()
    } else {
        ToastUtils.showToast(this, "\u64CD\u4F5C\u5931\u8D25\uFF0C\u8BF7\u7A0D\u540E\u91CD\u8BD5")
    }
}
