/*
 * Gson shape of the unread count reply: code, message (also read from "msg") and a nullable Int
 * data.
 */
package com.melvidex.bilinovel.notification

import com.google.gson.annotations.SerializedName

data class UnreadNotificationCountResponse(
    @SerializedName("code") val code: Int,
    @SerializedName(value = "message", alternate = ["msg"]) val message: String,
    @SerializedName("data") val data: Int?
)
