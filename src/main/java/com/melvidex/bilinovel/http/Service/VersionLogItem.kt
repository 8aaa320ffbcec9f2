/*
 * One changelog entry; current can still be null despite its default, because Gson skips this
 * constructor.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class VersionLogItem(
    @SerializedName("versionName") val versionName: String?,
    @SerializedName("updateContent") val updateContent: String?,
    @SerializedName("current") val current: Boolean? = false
)
