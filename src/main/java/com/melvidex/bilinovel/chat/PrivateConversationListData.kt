/*
 * One page of private conversations as Gson maps the data object, with page number, page size and
 * an unread total.
 */
package com.melvidex.bilinovel.chat

import com.google.gson.annotations.SerializedName

data class PrivateConversationListData(
    @SerializedName("list")
    val list: List<PrivateConversation>,
    @SerializedName("pageNum")
    val pageNum: Int,
    @SerializedName("pageSize")
    val pageSize: Int,
    @SerializedName("unread")
    val unread: Int
)
