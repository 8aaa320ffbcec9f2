/*
 * Request body Gson serializes from two Int codes and two String texts; every field is required
 * because none has a default.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class FeedbackSubmitRequest(
    @SerializedName("reportSort")
    val reportSort: Int,
    @SerializedName("reportType")
    val reportType: Int,
    @SerializedName("title")
    val title: String,
    @SerializedName("content")
    val content: String,
)
