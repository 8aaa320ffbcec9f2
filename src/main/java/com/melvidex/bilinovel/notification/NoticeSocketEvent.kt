package com.melvidex.bilinovel.notification

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * A text frame of the notice socket. data stays raw JSON: an AppNotification for "notification",
 * {unread|unreadCount} for "notice_connected"/"notice_unread", {truncated} for "notice_sync_done".
 */
data class NoticeSocketEvent(
    @SerializedName("type")
    val type: String?,
    @SerializedName("data")
    val data: JsonElement?,
    @SerializedName("replay")
    val replay: Boolean? = null
) {
    /** 0 when data holds no count. */
    fun unreadCount(): Int {
        val obj = data?.takeIf { it.isJsonObject }?.asJsonObject ?: return 0
        val value = obj.get("unreadCount") ?: obj.get("unread") ?: return 0
        return runCatching { value.asInt }.getOrDefault(0)
    }

    fun notification(gson: Gson = Gson()): AppNotification? {
        val element = data?.takeIf { it.isJsonObject } ?: return null
        return runCatching { gson.fromJson(element, AppNotification::class.java) }.getOrNull()
    }
}
