package com.melvidex.bilinovel.MainFragmentPager

import com.google.gson.annotations.SerializedName

/** 帖子/回复的回应数据 */
data class CircleReactionResult(
    @SerializedName("myReaction")
    val myReaction: Int = 0,
    @SerializedName("type")
    val type: Int = 0,
    @SerializedName("likeNum")
    val likeNum: Int = 0,
    @SerializedName("badNum")
    val badNum: Int = 0
)
