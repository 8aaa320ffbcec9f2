package com.melvidex.bilinovel.NovelRead

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-arg constructor exists. Gson then leaves absent counts at
 * 0 and thread fields null.
 */
data class ChapterReactionData(
    @SerializedName("myReaction") val myReaction: Int = 0,
    @SerializedName("likeNum") val likeNum: Int = 0,
    @SerializedName("badNum") val badNum: Int = 0,
    @SerializedName("ishot") val ishot: Int? = null,
    @SerializedName("ischeck") val ischeck: Int? = null,
    @SerializedName("threadRootId") val threadRootId: Long? = null,
    @SerializedName("threadHot") val threadHot: Boolean? = null,
    @SerializedName("threadHotLikes") val threadHotLikes: Int? = null,
)
