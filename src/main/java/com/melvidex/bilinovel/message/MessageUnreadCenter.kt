package com.melvidex.bilinovel.message

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Process-wide unread counts for the message centre: private chats plus notices. Observers get the
 * sum on the main thread, once when added and again after every change.
 */
object MessageUnreadCenter {

    fun interface Observer {
        fun onUnreadChanged(unreadCount: Int)
    }

    private val observers = CopyOnWriteArraySet<Observer>()
    private val mainHandler = Handler(Looper.getMainLooper())

    private var chatUnread = 0
    private var noticeUnread = 0

    val totalUnread: Int
        @Synchronized get() = chatUnread + noticeUnread

    fun addObserver(observer: Observer) {
        if (observers.add(observer)) {
            val total = totalUnread
            mainHandler.post { if (observer in observers) observer.onUnreadChanged(total) }
        }
    }

    fun removeObserver(observer: Observer) {
        observers.remove(observer)
    }

    fun setChatUnread(count: Int) = update { chatUnread = count.coerceAtLeast(0) }

    fun setNoticeUnread(count: Int) = update { noticeUnread = count.coerceAtLeast(0) }

    fun incrementChat(count: Int = 1) = update { chatUnread += count.coerceAtLeast(0) }

    /** Counts never go below 0, e.g. 2 unread decremented by 5 gives 0. */
    fun decrementChat(count: Int) = update { chatUnread = (chatUnread - count).coerceAtLeast(0) }

    fun decrementNotice(count: Int) = update { noticeUnread = (noticeUnread - count).coerceAtLeast(0) }

    fun clearChat() = update { chatUnread = 0 }

    fun clearNotice() = update { noticeUnread = 0 }

    /** On logout: both counts go back to 0. */
    fun reset() = update {
        chatUnread = 0
        noticeUnread = 0
    }

    private fun update(change: () -> Unit) {
        val total = synchronized(this) {
            val before = chatUnread + noticeUnread
            change()
            val after = chatUnread + noticeUnread
            if (after == before) return
            after
        }
        mainHandler.post { observers.forEach { it.onUnreadChanged(total) } }
    }
}
