/*
 * Gson model of a reply with a code and a text from "message" or "msg".
 */
package com.melvidex.bilinovel.chat

import com.google.gson.annotations.SerializedName

data class PrivateReadResponse(
    @SerializedName("code") val code: Int,
    @SerializedName(value = "message", alternate = ["msg"]) val message: String
)
