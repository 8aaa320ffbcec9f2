/*
 * Holds one page of private-message history with its page number and size, the unread count and a
 * blocked flag.
 */
package com.melvidex.bilinovel.chat

import com.google.gson.annotations.SerializedName

data class PrivateMessageHistoryData(
    @SerializedName("list")
    val list: List<PrivateMessage>,

    @SerializedName("pageNum")
    val pageNum: Int,

    @SerializedName("pageSize")
    val pageSize: Int,

    @SerializedName("unread")
    val unread: Int,

    @SerializedName("blocked")
    val blocked: Boolean = false
)
