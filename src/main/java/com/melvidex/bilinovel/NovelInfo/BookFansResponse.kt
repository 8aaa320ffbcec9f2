/*
 * Gson maps the fans response envelope; the message reads from "msg" or "message", and data may be
 * null.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class BookFansResponse(
    @SerializedName("code") val code: Int,
    @SerializedName(value = "msg", alternate = ["message"]) val message: String?,
    @SerializedName("data") val data: BookFansPage?
)
