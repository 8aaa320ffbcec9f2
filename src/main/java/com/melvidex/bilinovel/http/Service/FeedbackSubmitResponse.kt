/*
 * Response Gson parses into one required Long, reportId, under a matching key.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class FeedbackSubmitResponse(
    @SerializedName("reportId")
    val reportId: Long,
)
