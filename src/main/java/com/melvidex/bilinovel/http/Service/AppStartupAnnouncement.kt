package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * 启动公告与版本信息。
 */
data class AppStartupAnnouncement(
    @SerializedName("bid")
    val bid: Int? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("content")
    val content: String? = null,
    @SerializedName("actionText")
    val actionText: String? = null,
    @SerializedName("actionUrl")
    val actionUrl: String? = null,
    @SerializedName("dismissKey")
    val dismissKey: String? = null,
    @SerializedName("description")
    val description: String? = null,
    @SerializedName("latestVersionName")
    val latestVersionName: String? = null,
    @SerializedName("latestVersionCode")
    val latestVersionCode: Int? = null,
    @SerializedName("latestUpdateContent")
    val latestUpdateContent: String? = null
)
