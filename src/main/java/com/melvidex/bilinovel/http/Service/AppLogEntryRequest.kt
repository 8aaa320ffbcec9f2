package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * One logged event inside AppLogUploadRequest.logs.
 */
data class AppLogEntryRequest(
    @SerializedName("eventId")
    val eventId: String,
    @SerializedName("eventType")
    val eventType: String,
    @SerializedName("eventName")
    val eventName: String,
    @SerializedName("eventTimeMs")
    val eventTimeMs: Long,
    @SerializedName("activityName")
    val activityName: String?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("throwableClass")
    val throwableClass: String?,
    @SerializedName("throwableMessage")
    val throwableMessage: String?,
    @SerializedName("stackTrace")
    val stackTrace: String?,
    @SerializedName("extraJson")
    val extraJson: String?
)
