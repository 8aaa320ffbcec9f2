package com.melvidex.bilinovel.notification

import com.google.gson.annotations.SerializedName

/**
 * message accepts either a "message" or a "msg" key; data is nullable.
 */
data class NotificationListResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName(value = "message", alternate = ["msg"])
    val message: String,
    @SerializedName("data")
    val data: NotificationListData?
)

/**
 * One page of notifications, newest first, with the unread count of the requested type.
 */
data class NotificationListData(
    @SerializedName("list")
    val list: List<AppNotification>,
    @SerializedName("pageNum")
    val pageNum: Int,
    @SerializedName("pageSize")
    val pageSize: Int,
    @SerializedName("unread")
    val unread: Int
)
