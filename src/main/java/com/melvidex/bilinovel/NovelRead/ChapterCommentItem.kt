/*
 * Holds one chapter comment as Gson reads it from JSON, with each property bound to a JSON key
 * through @SerializedName. Replies nest as a list of the same type, so one comment can carry its
 * own thread, while catid and cmtid pass through a custom adapter.
 */
package com.melvidex.bilinovel.NovelRead

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

data class ChapterCommentItem(
    @SerializedName("id")
    val id: Long,
    @JsonAdapter(ChapterCommentScopeIdAdapter::class, nullSafe = false)
    @SerializedName("catid")
    val catid: Int,
    @JsonAdapter(ChapterCommentScopeIdAdapter::class, nullSafe = false)
    @SerializedName("cmtid")
    val cmtid: Int,
    @SerializedName("userid")
    val userid: Long,
    @SerializedName("cmtname")
    val cmtname: String,
    @SerializedName("cmtcontent")
    val cmtcontent: String,
    @SerializedName("addtime")
    val addtime: String,
    @SerializedName("postTime")
    val postTime: Long = 0L,
    @SerializedName("likeNum")
    val likeNum: Int,
    @SerializedName("badNum")
    val badNum: Int,
    @SerializedName("myReaction")
    val myReaction: Int = 0,
    @SerializedName("ischeck")
    val ischeck: Int,
    @SerializedName("ishot")
    val ishot: Int,
    @SerializedName("ispoiler")
    val ispoiler: Int,
    @SerializedName("parentid")
    val parentid: Long,
    @SerializedName("avatar")
    val avatar: Int? = null,
    @SerializedName("avatarUrl")
    val avatarUrl: String? = null,
    @SerializedName("cmtLevel")
    val cmtLevel: String? = null,
    @SerializedName("bookRole")
    val bookRole: String? = null,
    @SerializedName("threadRootId")
    val threadRootId: Long = 0L,
    @SerializedName("threadHot")
    val threadHot: Boolean = false,
    @SerializedName("threadHotLikes")
    val threadHotLikes: Int = 0,
    @SerializedName("replyToName")
    val replyToName: String? = null,
    @SerializedName("replyCount")
    val replyCount: Int = 0,
    @SerializedName("replyOffset")
    val replyOffset: Int = 0,
    @SerializedName("replies")
    val replies: List<ChapterCommentItem>? = null,
    val bookName: String? = null,
    val chapterName: String? = null
)
