/*
 * Holds one book review topic as Gson parses it from JSON, with "articleId" also accepted as the
 * key for the article id. Counts, flags and timestamps arrive as plain numbers. Nullable fields
 * cover reply and poster details that may be absent. resolvedArticleId takes three candidate id
 * fields and derives one book id from them.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class BookReviewItem(
    @SerializedName("topicid") val topicid: Long,
    @SerializedName("ownerid") val ownerid: Int = 0,
    @SerializedName("articleid", alternate = ["articleId"]) val articleid: Int = 0,
    @SerializedName("targetid") val targetid: Int = 0,
    @SerializedName("ownername") val ownername: String? = null,
    @SerializedName("posterid") val posterid: Long,
    @SerializedName("poster") val poster: String,
    @SerializedName("title") val title: String,
    @SerializedName("content") val content: String,
    @SerializedName("posttime") val posttime: Int,
    @SerializedName("views") val views: Int,
    @SerializedName("replies") val replies: Int,
    @SerializedName("likeNum") val likeNum: Int = 0,
    @SerializedName("badNum") val badNum: Int = 0,
    @SerializedName("myReaction") val myReaction: Int = 0,
    @SerializedName("replytime") val replytime: Int?,
    @SerializedName("replierid") val replierid: Long?,
    @SerializedName("replier") val replier: String?,
    @SerializedName("replyinfo") val replyinfo: String?,
    @SerializedName("istop") val istop: Int,
    @SerializedName("isgood") val isgood: Int,
    @SerializedName("ispoiler") val ispoiler: Int,
    @SerializedName("islock") val islock: Int,
    @SerializedName("display") val display: Int,
    // 用户信息
    @SerializedName("avatar") val avatar: Int? = null,
    @SerializedName("avatarUrl") val avatarUrl: String? = null,
    @SerializedName("posterLevel") val posterLevel: String? = null,
    @SerializedName("editTime") val editTime: Long? = null,
    @SerializedName("canManage") val canManage: Boolean = false,
    // 书籍角色信息
    @SerializedName("bookRole") val bookRole: String? = null
) {
    // 依次取第一个大于 0 的 ownerid、articleid、targetid，否则为 0
    val resolvedArticleId: Int
        get() = when {
            // Example: ownerid 0, articleid 0 and targetid 42 give 42, while ownerid 7 and
            // articleid 9 give 7, because the order of checks decides and not the size of the
            // value. Negative ids are skipped just like 0.
            ownerid > 0 -> ownerid
            articleid > 0 -> articleid
            targetid > 0 -> targetid
            else -> 0
        }
}
