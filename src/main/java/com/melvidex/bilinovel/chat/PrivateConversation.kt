/*
 * Describes one private conversation as Gson reads it: the peer, a summary of the last message and
 * an unread count, with every field nullable so a missing JSON key leaves it null.
 */
package com.melvidex.bilinovel.chat

import com.google.gson.annotations.SerializedName

data class PrivateConversation(
    @SerializedName("peerId")
    val peerId: Long?,
    @SerializedName("peerName")
    val peerName: String?,
    @SerializedName("peerAvatar")
    val peerAvatar: Int?,
    @SerializedName("peerAvatarUrl")
    val peerAvatarUrl: String?,
    @SerializedName("lastMessageId")
    val lastMessageId: Long?,
    @SerializedName("lastFromId")
    val lastFromId: Long?,
    @SerializedName("lastFromName")
    val lastFromName: String?,
    @SerializedName("lastContent")
    val lastContent: String?,
    @SerializedName("lastPostdate")
    val lastPostdate: Int?,
    @SerializedName("unreadCount")
    val unreadCount: Int?
)
