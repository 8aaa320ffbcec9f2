package com.melvidex.bilinovel.MainFragmentPager

import com.google.gson.annotations.SerializedName

/** 圈子帖子（列表项与详情共用） */
data class CircleFeedItem(
    @SerializedName("id")
    val id: Long = 0L,
    @SerializedName("topicId")
    val topicId: Long? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("content")
    val content: String? = null,
    @SerializedName("tag")
    val tag: String? = null,
    @SerializedName("authorId")
    val authorId: Long? = null,
    @SerializedName("author")
    val author: String? = null,
    @SerializedName("authorLevel")
    val authorLevel: String? = null,
    @SerializedName("avatar")
    val avatar: Int? = null,
    @SerializedName("avatarUrl")
    val avatarUrl: String? = null,
    @SerializedName("postTime")
    val postTime: Int = 0,
    @SerializedName("editTime")
    val editTime: Long? = null,
    @SerializedName("views")
    val views: Int = 0,
    @SerializedName("replies")
    val replies: Int = 0,
    @SerializedName("likeNum")
    val likeNum: Int = 0,
    @SerializedName("badNum")
    val badNum: Int = 0,
    // 1 = 已点赞，2 = 已点踩
    @SerializedName("myReaction")
    val myReaction: Int = 0,
    @SerializedName("attachmentUrl")
    val attachmentUrl: String? = null,
    @SerializedName("attachmentUrls")
    val attachmentUrls: List<String>? = null
)
