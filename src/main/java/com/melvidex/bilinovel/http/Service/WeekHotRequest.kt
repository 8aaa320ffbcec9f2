/*
 * Paging body sending page and limit under those exact JSON keys.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class WeekHotRequest(
    @SerializedName("page") val page: Int,
    @SerializedName("limit") val limit: Int
)
