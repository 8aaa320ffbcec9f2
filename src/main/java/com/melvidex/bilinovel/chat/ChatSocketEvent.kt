/*
 * Holds one chat socket event with its payload kept as raw JSON, so callers can read that payload
 * either as a private message or as an error.
 */
package com.melvidex.bilinovel.chat

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class ChatSocketEvent(
    @SerializedName("type")
    val type: String?,
    @SerializedName("clientMessageId")
    val clientMessageId: String?,
    @SerializedName("replay")
    val replay: Boolean? = null,
    @SerializedName("data")
    val data: JsonElement?
) {
    /**
     * Returns null when data is absent or Gson throws while mapping it; a call without a Gson
     * argument builds a new one each time.
     */
    fun message(gson: Gson = Gson()): PrivateMessage? {
        return data?.let { element ->
            runCatching { gson.fromJson(element, PrivateMessage::class.java) }.getOrNull()
        }
    }

    fun error(gson: Gson = Gson()): ChatError? {
        return data?.let { element ->
            runCatching { gson.fromJson(element, ChatError::class.java) }.getOrNull()
        }
    }
}
