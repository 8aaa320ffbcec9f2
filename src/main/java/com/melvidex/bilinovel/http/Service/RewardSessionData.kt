/*
 * Gson model pairing a customData string with a Long expiresAt value.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class RewardSessionData(
    @SerializedName("customData") val customData: String,
    @SerializedName("expiresAt") val expiresAt: Long
)
