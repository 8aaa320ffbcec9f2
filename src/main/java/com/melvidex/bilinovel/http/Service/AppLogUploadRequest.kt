/*
 * Gson request body for uploading a batch of app log entries, sent with the upload reason, session
 * id, app version and device details; each property is serialized under its own name.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class AppLogUploadRequest(
    @SerializedName("uploadReason")
    val uploadReason: String,
    @SerializedName("sessionId")
    val sessionId: String,
    @SerializedName("appVersionName")
    val appVersionName: String,
    @SerializedName("appVersionCode")
    val appVersionCode: Int,
    @SerializedName("deviceBrand")
    val deviceBrand: String,
    @SerializedName("deviceModel")
    val deviceModel: String,
    @SerializedName("osVersion")
    val osVersion: String,
    @SerializedName("logs")
    val logs: List<AppLogEntryRequest>
)
