package com.melvidex.bilinovel.MainFragmentPager

import com.google.gson.annotations.SerializedName

/** 帖子回复列表项 */
data class CircleReplyItem(
    @SerializedName("postid")
    val postid: Long,
    @SerializedName("topicid")
    val topicid: Long,
    @SerializedName("istopic")
    val istopic: Int,
    @SerializedName("replypid")
    val replypid: Long,
    @SerializedName("replyppid")
    val replyppid: Long,
    @SerializedName("ownerid")
    val ownerid: Long,
    @SerializedName("posterid")
    val posterid: Long,
    @SerializedName("poster")
    val poster: String,
    @SerializedName("posttime")
    val posttime: Int,
    @SerializedName("subject")
    val subject: String,
    @SerializedName("posttext")
    val posttext: String,
    @SerializedName("display")
    val display: Int,
    @SerializedName("likeNum")
    val likeNum: Int = 0,
    @SerializedName("badNum")
    val badNum: Int = 0,
    @SerializedName("myReaction")
    val myReaction: Int = 0,
    @SerializedName("attachmentUrl")
    val attachmentUrl: String? = null,
    @SerializedName("attachmentUrls")
    val attachmentUrls: List<String>? = null,
    @SerializedName("avatar")
    val avatar: Int? = null,
    @SerializedName("avatarUrl")
    val avatarUrl: String? = null,
    @SerializedName("posterLevel")
    val posterLevel: String? = null,
    @SerializedName("topicTitle")
    val topicTitle: String? = null,
    // 本条评论的层级深度
    val depth: Int = 0,
    // 被回复者昵称
    val replyToPoster: String? = null,
    @SerializedName("editTime")
    val editTime: Long? = null
)
