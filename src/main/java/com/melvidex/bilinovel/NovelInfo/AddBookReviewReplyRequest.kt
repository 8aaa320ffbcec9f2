/*
 * Gson request body naming a topic and reply text; replyPid defaults to null when not given.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class AddBookReviewReplyRequest(
    @SerializedName("topicId")
    val topicId: Long,
    @SerializedName("posttext")
    val posttext: String,
    @SerializedName("replyPid")
    val replyPid: Long? = null
)
