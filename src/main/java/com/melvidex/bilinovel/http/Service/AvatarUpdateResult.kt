package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/** 头像更新响应数据 */
data class AvatarUpdateResult(
    @SerializedName("avatar") val avatar: Int?,
    @SerializedName("avatarUrl") val avatarUrl: String?
)
