package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

/** 粉丝榜成员。 */
data class BookFan(
    @SerializedName("uid") val uid: Long,
    @SerializedName("uname") val name: String?,
    @SerializedName("point") val points: Long,
    @SerializedName("position") val position: Long,
    @SerializedName("avatar") val avatar: Int?,
    @SerializedName("avatarUrl") val avatarUrl: String?,
    @SerializedName("rankName") val rankName: String?,
    @SerializedName("rankLevel") val rankLevel: Int = 0,
)
