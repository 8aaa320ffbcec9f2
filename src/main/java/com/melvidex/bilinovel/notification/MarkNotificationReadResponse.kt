/*
 * Decodes a mark-as-read reply, reading the message from either the message or msg key.
 */
package com.melvidex.bilinovel.notification

import com.google.gson.annotations.SerializedName

data class MarkNotificationReadResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message", alternate = ["msg"])
    val message: String
)
