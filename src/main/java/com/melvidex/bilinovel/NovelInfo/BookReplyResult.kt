/*
 * Gson-mapped reply result: a post id, a notice count defaulting to zero and an optional reply.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class BookReplyResult(
    @SerializedName("postid") val postid: Long,
    @SerializedName("noticeCount") val noticeCount: Int = 0,
    @SerializedName("reply") val reply: BookReplyItem? = null
)
