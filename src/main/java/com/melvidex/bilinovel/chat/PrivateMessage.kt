/*
 * Holds one private message as Gson parses it: both parties' ids, names and avatars, plus optional
 * quoted-message fields whose JSON keys may arrive under several spellings. The peer helpers
 * compare the sender id with the caller's own uid to pick the side that belongs to the other user.
 */
package com.melvidex.bilinovel.chat

import com.google.gson.annotations.SerializedName

data class PrivateMessage(
    @SerializedName("messageid")
    val messageId: Long?,

    @SerializedName("siteid")
    val siteId: Int?,

    @SerializedName("postdate")
    val postDate: Int?,

    @SerializedName("fromid")
    val fromId: Long?,

    @SerializedName("fromname")
    val fromName: String?,

    @SerializedName("toid")
    val toId: Long?,

    @SerializedName("toname")
    val toName: String?,

    @SerializedName("title")
    val title: String?,

    @SerializedName("content")
    val content: String?,

    @SerializedName(value = "quoteMessageId", alternate = ["quote_message_id"])
    val quoteMessageId: Long?,

    @SerializedName(value = "quoteFromid", alternate = ["quote_fromid", "quoteFromId"])
    val quoteFromId: Long?,

    @SerializedName(value = "quoteFromname", alternate = ["quote_fromname", "quoteFromName"])
    val quoteFromName: String?,

    @SerializedName(value = "quoteContent", alternate = ["quote_content"])
    val quoteContent: String?,

    @SerializedName("messagetype")
    val messageType: Int?,

    @SerializedName("isread")
    val isRead: Int?,

    @SerializedName("fromAvatar")
    val fromAvatar: Int?,

    @SerializedName("toAvatar")
    val toAvatar: Int?,

    @SerializedName("fromAvatarUrl")
    val fromAvatarUrl: String?,

    @SerializedName("toAvatarUrl")
    val toAvatarUrl: String?
) {
    /**
     * Returns toId when the caller sent the message and fromId otherwise. For example, with fromId
     * 5 and toId 9, myUid 5 gives 9 and myUid 9 gives 5. A null fromId never matches, so it yields
     * null.
     */
    fun peerId(myUid: Long): Long? {
        return if (fromId == myUid) toId else fromId
    }

    /**
     * Uses the same sender test as peerId to choose between the two names.
     */
    fun peerName(myUid: Long): String? {
        return if (fromId == myUid) toName else fromName
    }

    fun peerAvatar(myUid: Long): Int? {
        return if (fromId == myUid) toAvatar else fromAvatar
    }

    fun peerAvatarUrl(myUid: Long): String? {
        return if (fromId == myUid) toAvatarUrl else fromAvatarUrl
    }
}
