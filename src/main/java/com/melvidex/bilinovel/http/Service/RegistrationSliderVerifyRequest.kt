/*
 * Sends captcha id, email, x and the trace, which Gson writes as a JSON array in list order.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class RegistrationSliderVerifyRequest(
    @SerializedName("captchaId")
    val captchaId: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("x")
    val x: Int,
    @SerializedName("trace")
    val trace: List<RegistrationSliderTracePoint>
)
