/*
 * Holds one reply post as a Gson-mapped data class, each property bound to a JSON key by its
 * SerializedName; the first twelve fields have no default, while the later ones default to zero,
 * false or null.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

/**
 * Not every parameter has a default, so there is no no-argument constructor, and Gson without an
 * instance creator allocates the object without running it: absent keys leave 0, false or null,
 * and non-null String fields may still hold null.
 */
data class BookReplyItem(
    @SerializedName("postid") val postid: Long,
    @SerializedName("topicid") val topicid: Long,
    @SerializedName("istopic") val istopic: Int,
    @SerializedName("replypid") val replypid: Long,
    @SerializedName("replyppid") val replyppid: Long,
    @SerializedName("ownerid") val ownerid: Long,
    @SerializedName("posterid") val posterid: Long,
    @SerializedName("poster") val poster: String,
    @SerializedName("posttime") val posttime: Int,
    @SerializedName("subject") val subject: String,
    @SerializedName("posttext") val posttext: String,
    @SerializedName("display") val display: Int,
    @SerializedName("likeNum") val likeNum: Int = 0,
    @SerializedName("badNum") val badNum: Int = 0,
    @SerializedName("myReaction") val myReaction: Int = 0,
    @SerializedName("depth") val depth: Int = 0,
    @SerializedName("replyToPoster") val replyToPoster: String? = null,
    @SerializedName("threadRootId") val threadRootId: Long? = null,
    @SerializedName("replyTargetDeleted") val replyTargetDeleted: Boolean = false,
    @SerializedName("replyTargetId") val replyTargetId: Long? = null,
    @SerializedName("avatar") val avatar: Int? = null,
    @SerializedName("avatarUrl") val avatarUrl: String? = null,
    @SerializedName("posterLevel") val posterLevel: String? = null,
    @SerializedName("ownername") val ownername: String? = null,
    @SerializedName("editTime") val editTime: Long? = null,
    @SerializedName("bookRole") val bookRole: String? = null
)
