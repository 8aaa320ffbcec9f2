/*
 * Wraps a history page with a status code and a message read from either "message" or "msg".
 */
package com.melvidex.bilinovel.chat

import com.google.gson.annotations.SerializedName

data class PrivateMessageHistoryResponse(
    @SerializedName("code")
    val code: Int,

    @SerializedName(value = "message", alternate = ["msg"])
    val message: String,

    @SerializedName("data")
    val data: PrivateMessageHistoryData?
)
