package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * Reward entitlement; adFreeUntil and serverTime are epoch milliseconds from the server clock.
 */
data class AdEntitlementData(
    @SerializedName("active") val active: Boolean,
    @SerializedName("adFreeUntil") val adFreeUntil: Long,
    @SerializedName("serverTime") val serverTime: Long
)
