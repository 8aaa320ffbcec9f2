/*
 * Gson-mapped reply result: a post id, a notice count defaulting to zero, and an optional reply
 * item.
 */
package com.melvidex.bilinovel.MainFragmentPager

import com.google.gson.annotations.SerializedName

data class CircleReplyResult(
    @SerializedName("postid") val postid: Long,
    @SerializedName("noticeCount") val noticeCount: Int = 0,
    @SerializedName("reply") val reply: CircleReplyItem? = null
)
