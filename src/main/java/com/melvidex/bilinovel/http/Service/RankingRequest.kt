/*
 * Paged ranking query that Gson serializes under the same key names, where period and sort may
 * stay null.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class RankingRequest(
    @SerializedName("page") val page: Int,
    @SerializedName("limit") val limit: Int,
    @SerializedName("type") val type: Int,
    @SerializedName("period") val period: String? = null,
    @SerializedName("sort") val sort: String? = null
)
