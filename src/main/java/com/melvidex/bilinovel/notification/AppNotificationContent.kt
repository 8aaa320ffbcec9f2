/*
 * Holds the fields parsed from a notification's nested content JSON, all nullable so absent keys
 * stay null. AppNotification compares its action field against the open_book_review and
 * open_circle_post constants.
 */
package com.melvidex.bilinovel.notification

import com.google.gson.annotations.SerializedName

data class AppNotificationContent(
    @SerializedName("action")
    val action: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("body")
    val body: String?,
    @SerializedName("articleId")
    val articleId: Int?,
    @SerializedName("topicId")
    val topicId: Long?,
    @SerializedName("postId")
    val postId: Long?,
    @SerializedName("replyPid")
    val replyPid: Long?,
    @SerializedName("fromUserId")
    val fromUserId: Long?,
    @SerializedName("fromUserName")
    val fromUserName: String?,
    @SerializedName("subtype")
    val subtype: String?
)
