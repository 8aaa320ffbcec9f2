/*
 * Code-and-message response with no data; Gson reads the text from "message" or "msg".
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class BaseMessageResponse(
    @SerializedName("code") val code: Int,
    @SerializedName("message", alternate = ["msg"]) val message: String
)
