/*
 * Gson fills the two Long timing fields from the expiresIn and resendAfter JSON keys.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class RegistrationEmailCodeResponse(
    @SerializedName("expiresIn")
    val expiresIn: Long,
    @SerializedName("resendAfter")
    val resendAfter: Long
)
