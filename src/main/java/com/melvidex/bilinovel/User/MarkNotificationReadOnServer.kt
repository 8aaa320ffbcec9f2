/*
 * Asks the server to mark a notification read, by notify id when it is positive, else by topic id;
 * any failure is swallowed by runCatching.
 */
package com.melvidex.bilinovel.User

import com.melvidex.bilinovel.notification.AppNotification

internal suspend fun UserMenuPageActivity.markNotificationReadOnServer(notification: AppNotification) {
    val notifyId = notification.notifyId
    if (notifyId != null && notifyId > 0) {
        runCatching { notificationApiService.markRead(notifyId) }
        return
    }
    // Without a notify id, fall back to marking by topic
    val topicId = notification.content()?.topicId ?: notification.topicId
    if (topicId == null || topicId <= 0) return
    runCatching { notificationApiService.markReadByTopic(topicId) }
}
