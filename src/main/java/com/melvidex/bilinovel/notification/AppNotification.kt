/*
 * Holds one notification record that Gson decodes from short JSON keys. Every field is nullable,
 * so absent keys decode as null. The contentJson field carries a second JSON document, which
 * content() parses when asked. The three classification properties check noticeType first and then
 * fall back to the parsed content's action.
 */
package com.melvidex.bilinovel.notification

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName

data class AppNotification(
    @SerializedName("notifyid")
    val notifyId: Long?,
    @SerializedName("modname")
    val modName: String?,
    @SerializedName("uid")
    val uid: Long?,
    @SerializedName("uname")
    val uname: String?,
    @SerializedName("fuid")
    val fromUserId: Long?,
    @SerializedName("funame")
    val fromUserName: String?,
    @SerializedName("eid")
    val topicId: Long?,
    @SerializedName("ename")
    val reviewTitle: String?,
    @SerializedName("etype")
    val entityType: String?,
    @SerializedName("enumValue")
    val postId: Long?,
    @SerializedName("ntype")
    val noticeType: String?,
    @SerializedName("nstype")
    val noticeSubtype: String?,
    @SerializedName("addtime")
    val addTime: Int?,
    @SerializedName("upptime")
    val updateTime: Int?,
    @SerializedName("ncontent")
    val contentJson: String?,
    @SerializedName("isread")
    val isRead: Int?,
    @SerializedName("nflag")
    val flag: Int?
) {
    /**
     * Returns null for a null or blank string, and returns null instead of throwing on malformed
     * JSON; every call parses the string again.
     */
    fun content(gson: Gson = Gson()): AppNotificationContent? {
        val rawContent = contentJson?.takeIf { it.isNotBlank() } ?: return null
        return try {
            gson.fromJson(rawContent, AppNotificationContent::class.java)
        } catch (_: JsonSyntaxException) {
            null
        }
    }

    /**
     * No mention exclusion here, so a mention whose content action is open_book_review counts as
     * both a book review and a mention.
     */
    val isBookReviewNotice: Boolean
        get() = noticeType == TYPE_BOOK_REVIEW || content()?.action == ACTION_OPEN_BOOK_REVIEW

    /**
     * Mention wins: a noticeType of mention is never a circle notice, even when its content action
     * is open_circle_post.
     */
    val isCircleNotice: Boolean
        get() = !isMentionNotice && (noticeType == TYPE_CIRCLE || content()?.action == ACTION_OPEN_CIRCLE_POST)

    val isMentionNotice: Boolean
        get() = noticeType == TYPE_MENTION

    companion object {
        const val TYPE_BOOK_REVIEW = "book_review"
        const val TYPE_CIRCLE = "circle"
        const val TYPE_MENTION = "mention"
        const val ACTION_OPEN_BOOK_REVIEW = "open_book_review"
        const val ACTION_OPEN_CIRCLE_POST = "open_circle_post"
    }
}
