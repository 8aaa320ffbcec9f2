/*
 * Wraps the conversation list reply; message is read from either the message or the msg key, and
 * data may be null.
 */
package com.melvidex.bilinovel.chat

import com.google.gson.annotations.SerializedName

data class PrivateConversationListResponse(
    @SerializedName("code")
    val code: Int,
    @SerializedName(value = "message", alternate = ["msg"])
    val message: String,
    @SerializedName("data")
    val data: PrivateConversationListData?
)
