/*
 * Response Gson parses into two required Long fields, expiresIn and resendAfter, under matching
 * keys.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class EmailVerificationCodeSendResponse(
    @SerializedName("expiresIn")
    val expiresIn: Long,
    @SerializedName("resendAfter")
    val resendAfter: Long,
)
