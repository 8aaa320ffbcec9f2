/*
 * Gson-mapped error with nullable message and code strings.
 */
package com.melvidex.bilinovel.chat

import com.google.gson.annotations.SerializedName

data class ChatError(
    @SerializedName("message") val message: String?,
    @SerializedName("code") val code: String?
)
