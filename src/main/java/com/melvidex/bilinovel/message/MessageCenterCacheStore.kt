/*
 * Keeps the message centre's per-account state in one SharedPreferences file, each value under a
 * key made of a fixed name and the uid, so each account has its own entries. Lists are stored as
 * Gson JSON strings, and a read that cannot be parsed returns null, the same as no cache at all.
 * Every cursor write goes through the synchronized raiseCursor, which stores an id only when it is
 * larger than the stored one, so seeding and advancing may come in any order. clearOwner drops all
 * five keys of one uid, and getInstance hands out one shared instance.
 */
package com.melvidex.bilinovel.message

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melvidex.bilinovel.chat.PrivateConversation
import com.melvidex.bilinovel.notification.AppNotification

/**
 * The message centre's last lists per account (prefs `message_center_cache`): private
 * conversations, the newest notifications with their unread count, and the notice and chat
 * cursors (highest id seen). A null uid reads nothing and writes nothing.
 */
class MessageCenterCacheStore private constructor(context: Context) {

    /**
     * The application context is kept, so the shared instance does not hold on to whichever
     * activity first asked for it.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    fun getConversations(uid: Long?): List<PrivateConversation>? {
        // Null is returned both for a null uid and for a key never written, while a saved null
        // list reads back as an empty list.
        val raw = uid?.let { prefs.getString(key(KEY_CONVERSATIONS, it), null) } ?: return null
        return runCatching {
            // The TypeToken carries the generic list type to Gson; malformed JSON is caught by
            // runCatching and yields null.
            gson.fromJson<List<PrivateConversation>>(raw, object : TypeToken<List<PrivateConversation>>() {}.type)
        }.getOrNull()
    }

    fun saveConversations(uid: Long?, conversations: List<PrivateConversation>?) {
        if (uid == null) return
        // A null list is written as an empty JSON array.
        prefs.edit().putString(key(KEY_CONVERSATIONS, uid), gson.toJson(conversations.orEmpty())).apply()
    }

    fun getNotifications(uid: Long?): List<AppNotification>? {
        val raw = uid?.let { prefs.getString(key(KEY_NOTIFICATIONS, it), null) } ?: return null
        return runCatching {
            gson.fromJson<List<AppNotification>>(raw, object : TypeToken<List<AppNotification>>() {}.type)
        }.getOrNull()
    }

    /** Keeps at most the newest MAX_NOTIFICATIONS entries. */
    fun saveNotifications(uid: Long?, notifications: List<AppNotification>?, unread: Int) {
        if (uid == null) return
        // Both values go through one editor and are applied together; take keeps the first entries
        // in the caller's order, and a negative unread such as -3 is stored as 0.
        prefs.edit()
            .putString(key(KEY_NOTIFICATIONS, uid), gson.toJson(notifications.orEmpty().take(MAX_NOTIFICATIONS)))
            .putInt(key(KEY_NOTIFICATION_UNREAD, uid), unread.coerceAtLeast(0))
            .apply()
    }

    /**
     * Yields 0 for a null uid or when no count was ever saved.
     */
    fun getNotificationUnread(uid: Long?): Int =
        uid?.let { prefs.getInt(key(KEY_NOTIFICATION_UNREAD, it), 0) } ?: 0

    /** -1 until a cursor was seeded or advanced: no sync point yet. */
    fun getNoticeCursor(uid: Long): Long = prefs.getLong(key(KEY_NOTICE_CURSOR, uid), -1L)

    /**
     * Seeding also only raises the cursor: seeding 10 over a stored 25 leaves 25.
     */
    fun seedNoticeCursor(uid: Long, notifyId: Long) = raiseCursor(KEY_NOTICE_CURSOR, uid, notifyId)

    /** The cursor only moves forward; a null or non-positive id changes nothing. */
    fun advanceNoticeCursor(uid: Long, notifyId: Long?) {
        // Example: null or 0 returns at once; 30 over a stored 25 stores 30.
        if (notifyId == null || notifyId <= 0L) return
        raiseCursor(KEY_NOTICE_CURSOR, uid, notifyId)
    }

    fun seedChatCursor(uid: Long, messageId: Long) = raiseCursor(KEY_CHAT_CURSOR, uid, messageId)

    fun clearOwner(uid: Long) {
        // All five keys of this uid are removed in one apply; other accounts' entries stay.
        prefs.edit().apply {
            for (name in listOf(KEY_CONVERSATIONS, KEY_NOTIFICATIONS, KEY_NOTIFICATION_UNREAD, KEY_NOTICE_CURSOR, KEY_CHAT_CURSOR)) {
                remove(key(name, uid))
            }
        }.apply()
    }

    @Synchronized
    private fun raiseCursor(name: String, uid: Long, id: Long) {
        val k = key(name, uid)
        if (id > prefs.getLong(k, -1L)) prefs.edit().putLong(k, id).apply()
    }

    /**
     * Example: key("chat_cursor", 7) gives "chat_cursor_7".
     */
    private fun key(name: String, uid: Long) = "${name}_$uid"

    companion object {
        private const val PREFS_NAME = "message_center_cache"
        private const val KEY_CONVERSATIONS = "conversations"
        private const val KEY_NOTIFICATIONS = "notifications"
        private const val KEY_NOTIFICATION_UNREAD = "notification_unread"
        private const val KEY_NOTICE_CURSOR = "notice_cursor"
        private const val KEY_CHAT_CURSOR = "chat_cursor"
        const val MAX_NOTIFICATIONS = 50

        @Volatile
        private var instance: MessageCenterCacheStore? = null

        /**
         * Double-checked creation: the volatile field publishes the instance to other threads, and
         * the context passed on later calls is ignored.
         */
        @JvmStatic
        fun getInstance(context: Context): MessageCenterCacheStore =
            instance ?: synchronized(this) {
                instance ?: MessageCenterCacheStore(context).also { instance = it }
            }
    }
}
