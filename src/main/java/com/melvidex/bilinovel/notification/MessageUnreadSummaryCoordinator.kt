package com.melvidex.bilinovel.notification

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * After the notice socket reconnects from a drop, notices missed meanwhile come back as replays,
 * which raise no system notification. One summary of the interaction unread count is shown
 * instead, shortly after, while the app is in the background, and not again for the same count.
 */
object MessageUnreadSummaryCoordinator {
    private const val FLUSH_DELAY_MS = 1_500L

    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingUnread = 0
    private var lastSummaryUnread = 0
    private var pendingFlush: Runnable? = null

    fun reportInteractionUnread(context: Context, interactionUnread: Int, reconnectedAfterDrop: Boolean) {
        val appContext = context.applicationContext
        mainHandler.post {
            if (interactionUnread <= 0) lastSummaryUnread = 0
            if (!reconnectedAfterDrop || interactionUnread <= 0) return@post
            pendingUnread = interactionUnread
            pendingFlush?.let { mainHandler.removeCallbacks(it) }
            val flush = Runnable { flushNow(appContext) }
            pendingFlush = flush
            mainHandler.postDelayed(flush, FLUSH_DELAY_MS)
        }
    }

    fun flushNow(context: Context) {
        pendingFlush?.let { mainHandler.removeCallbacks(it) }
        pendingFlush = null
        val unread = pendingUnread
        pendingUnread = 0
        if (unread <= 0 || unread == lastSummaryUnread) return
        if (AppForegroundTracker.isForeground) {
            NotificationDebugLog.d("unread summary skipped | foreground unread=$unread")
            return
        }
        lastSummaryUnread = unread
        SystemNotificationHelper.showUnreadSummary(context, unread)
        NotificationDebugLog.d("unread summary shown | unread=$unread")
    }
}
