/*
 * Fetches the first page of 20 private conversations and 20 notifications, plus three per-category
 * unread counts, according to which sync flag is set. It saves successful results to the store and
 * seeds its cursors, then hands all responses to the activity on the main thread. The requests run
 * one after another. An exception at any step sends only the cached lists to the activity instead.
 */
package com.melvidex.bilinovel.User

import com.melvidex.bilinovel.chat.PrivateConversation
import com.melvidex.bilinovel.message.MessageCenterCacheStore
import com.melvidex.bilinovel.notification.AppNotification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LoadMessagesTask(
    private val activity: UserMenuPageActivity,
    private val myUid: Long?,
    private val cachedConversations: List<PrivateConversation>,
    private val cachedNotifications: List<AppNotification>,
    private val syncConversations: Boolean,
    private val syncNotifications: Boolean,
    private val store: MessageCenterCacheStore
) {
    suspend fun run() {
        try {
            // Each response is null when its flag is off, and body() may also be null; the
            // activity receives these nulls unchanged.
            val conversationResponse =
                if (syncConversations) {
                    activity.privateMessageApiService.getConversations(1, 20).body()
                } else {
                    null
                }
            val notificationResponse =
                if (syncNotifications) {
                    activity.notificationApiService.getNotifications(1, 20).body()
                } else {
                    null
                }
            // The three unread counts are fetched only with notifications, one request per
            // category string.
            val bookReviewUnreadResponse =
                if (syncNotifications) {
                    activity.notificationApiService.getUnreadCount("book_review").body()
                } else {
                    null
                }
            val circleUnreadResponse =
                if (syncNotifications) {
                    activity.notificationApiService.getUnreadCount("circle").body()
                } else {
                    null
                }
            val mentionUnreadResponse =
                if (syncNotifications) {
                    activity.notificationApiService.getUnreadCount("mention").body()
                } else {
                    null
                }

            // Only code 200 with non-null data updates the store; any other response is still
            // passed to the activity below.
            if (
                syncConversations &&
                conversationResponse?.code == 200 &&
                conversationResponse.data != null
            ) {
                store.saveConversations(myUid, conversationResponse.data.list)
                val cv = conversationResponse.data
                // Takes the first message id present in list order, not a computed maximum; for
                // example, ids [null, 42, 57] give 42, and an empty or all-null list gives 0.
                val maxConvoId = cv.list.mapNotNull { it.lastMessageId }.firstOrNull() ?: 0L
                // A null myUid throws here and lands in the catch, after saveConversations has
                // already written.
                store.seedChatCursor(myUid!!, maxConvoId)
            }
            if (syncNotifications && notificationResponse?.code == 200 && notificationResponse.data != null) {
                store.saveNotifications(
                    myUid,
                    notificationResponse.data.list,
                    notificationResponse.data.unread
                )
                val nv = notificationResponse.data
                // Same rule as the chat cursor: the first non-null notifyId, otherwise 0.
                val maxNotifyId = nv.list.mapNotNull { it.notifyId }.firstOrNull() ?: 0L
                store.seedNoticeCursor(myUid!!, maxNotifyId)
            }

            // Both sync flags and the cached lists are passed along with the responses.
            withContext(Dispatchers.Main) {
                activity.applyMessageResults(
                    syncConversations = syncConversations,
                    conversationResponse = conversationResponse,
                    cachedConversations = cachedConversations,
                    syncNotifications = syncNotifications,
                    notificationResponse = notificationResponse,
                    cachedNotifications = cachedNotifications,
                    myUid = myUid,
                    bookReviewUnreadResponse = bookReviewUnreadResponse,
                    circleUnreadResponse = circleUnreadResponse,
                    mentionUnreadResponse = mentionUnreadResponse
                )
            }
        } catch (e: Exception) {
            // Any failure falls back to showing the cached messages
            withContext(Dispatchers.Main) {
                activity.applyCachedMessages(
                    conversations = cachedConversations,
                    notifications = cachedNotifications
                )
            }
        }
    }
}
