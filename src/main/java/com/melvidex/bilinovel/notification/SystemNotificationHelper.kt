/*
 * Builds and posts system notifications on the interaction_notice channel, creating the channel
 * when first needed. Each notice is posted under the tag topic_<topicId>, or notice when there is
 * no topic, with an int id derived from notifyId. A repeated notify id in the same topic therefore
 * replaces its earlier notification, and all notices of one topic can be found by tag. The unread
 * summary uses the fixed pair notice and SUMMARY_ID, so a new summary replaces the last one.
 * Cancelling scans activeNotifications and matches tag and id.
 */
package com.melvidex.bilinovel.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * System notifications for book-review and circle notices, tagged by topic so opening the topic
 * can remove them. A tap opens the topic (book review or circle post detail) at the reply.
 */
object SystemNotificationHelper {
    const val CHANNEL_ID = "interaction_notice"
    private const val CHANNEL_NAME = "互动消息"
    private const val TAG_NOTICE = "notice"
    private const val TAG_TOPIC_PREFIX = "topic_"
    private const val SUMMARY_ID = 3017

    private const val BOOK_REVIEW_DETAIL = "com.melvidex.bilinovel.NovelInfo.BookReviewDetailActivity"
    private const val CIRCLE_POST_DETAIL = "com.melvidex.bilinovel.MainFragmentPager.CirclePostDetailActivity"
    private const val MAIN_ACTIVITY = "com.melvidex.bilinovel.MainActivity"

    fun ensureChannel(context: Context) {
        // Channels exist only from Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is, together with any settings the user changed on it.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
        )
    }

    /** Nothing is shown while notifications are off for the app. */
    fun show(context: Context, n: AppNotification) {
        val manager = manager(context) ?: return
        if (!manager.areNotificationsEnabled()) {
            NotificationDebugLog.d("system notification skipped | disabled notifyId=${n.notifyId}")
            return
        }
        ensureChannel(context)
        val content = n.content()
        // The parsed content's topic comes first, then the notification's own field; 0 means no
        // topic and selects the notice tag.
        val topicId = content?.topicId ?: n.topicId ?: 0L
        // Blank strings are skipped along the chain, so a blank content title falls back to
        // reviewTitle and then to the type-based default.
        val title = content?.title?.takeIf { it.isNotBlank() }
            ?: n.reviewTitle?.takeIf { it.isNotBlank() }
            ?: defaultTitle(n)
        val sender = content?.fromUserName ?: n.fromUserName
        // With no usable body, a named sender gives "<sender> 与你互动了", and a null or blank sender
        // gives the generic line.
        val body = content?.body?.takeIf { it.isNotBlank() }
            ?: if (sender.isNullOrBlank()) "你有一条新的互动消息" else "$sender 与你互动了"
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon(context))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(contentIntent(context, n, topicId))
            .build()
        // Android identifies a notification by this tag and id together.
        manager.notify(topicTag(topicId), notificationId(n.notifyId), notification)
        NotificationDebugLog.d("system notification shown | notifyId=${n.notifyId} topicId=$topicId")
    }

    /** The unread summary shown after the socket reconnects. */
    fun showUnreadSummary(context: Context, unread: Int) {
        val manager = manager(context) ?: return
        // A count of zero or less shows nothing.
        if (!manager.areNotificationsEnabled() || unread <= 0) return
        ensureChannel(context)
        // CLEAR_TOP with NEW_TASK brings an existing MainActivity task to the front instead of
        // stacking another copy.
        val intent = Intent().setClassName(context, MAIN_ACTIVITY)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon(context))
            .setContentTitle("消息中心")
            .setContentText("你有 $unread 条未读互动消息")
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context, SUMMARY_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .build()
        manager.notify(TAG_NOTICE, SUMMARY_ID, notification)
    }

    fun cancel(context: Context, notifyId: Long) {
        // Ids of zero or less are never posted under a real id and are skipped.
        if (notifyId <= 0L) return
        val manager = manager(context) ?: return
        // The topic tag is not known here, so every shown notification with this id is matched.
        manager.activeNotifications
            .filter { it.id == notificationId(notifyId) && (it.tag?.startsWith(TAG_TOPIC_PREFIX) == true || it.tag == TAG_NOTICE) }
            .forEach { manager.cancel(it.tag, it.id) }
    }

    /**
     * Removes every shown notification of the topic; pinned also removes the unread summary.
     */
    fun cancelTopicNotifications(context: Context, topicId: Long, pinned: Boolean) {
        // Notices without a topic sit under the notice tag and are not removed here.
        if (topicId <= 0L) return
        val manager = manager(context) ?: return
        val tag = topicTag(topicId)
        manager.activeNotifications.filter { it.tag == tag }.forEach { manager.cancel(it.tag, it.id) }
        if (pinned) manager.cancel(TAG_NOTICE, SUMMARY_ID)
    }

    private fun manager(context: Context): NotificationManager? =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    /**
     * Example: 42 gives "topic_42"; 0 or a negative id gives "notice".
     */
    private fun topicTag(topicId: Long) = if (topicId > 0L) "$TAG_TOPIC_PREFIX$topicId" else TAG_NOTICE

    /**
     * Keeps the low 31 bits so the result is a non-negative Int: null gives 0, 5 gives 5, and
     * 4294967301 (2^32 + 5) also gives 5.
     */
    private fun notificationId(notifyId: Long?): Int = ((notifyId ?: 0L) and 0x7fffffffL).toInt()

    /**
     * An application icon of 0 means none is set, so the platform chat icon is used instead.
     */
    private fun smallIcon(context: Context): Int =
        context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_notify_chat

    /**
     * Checks run in order, so a notice that is both a mention and a circle notice gets the mention
     * title.
     */
    private fun defaultTitle(n: AppNotification): String = when {
        n.isMentionNotice -> "有人@了你"
        n.isCircleNotice -> "帖子有新动态"
        n.isBookReviewNotice -> "书评有新动态"
        else -> "新消息"
    }

    private fun contentIntent(context: Context, n: AppNotification, topicId: Long): PendingIntent {
        val content = n.content()
        // The reply to open comes from the content's postId, then the notification's own postId,
        // and is 0 when neither is set.
        val target = content?.postId ?: n.postId ?: 0L
        // Book review is tested before circle; without a topic, or for other kinds, the tap opens
        // MainActivity with the same extras.
        val intent = when {
            topicId > 0L && n.isBookReviewNotice -> Intent().setClassName(context, BOOK_REVIEW_DETAIL)
                .putExtra("articleId", content?.articleId ?: 0)
            topicId > 0L && (n.isCircleNotice || content?.action == AppNotification.ACTION_OPEN_CIRCLE_POST) ->
                Intent().setClassName(context, CIRCLE_POST_DETAIL)
            else -> Intent().setClassName(context, MAIN_ACTIVITY)
        }
            .putExtra("topicId", topicId)
            .putExtra("notifyId", n.notifyId ?: 0L)
            .putExtra("targetReplyId", target)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Using the notification id as request code gives each notice its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same code.
        return PendingIntent.getActivity(
            context, notificationId(n.notifyId), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
