/*
 * Gson maps short JSON keys such as bg, piece and bgWidth onto longer Kotlin property names.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * Image fields are strings named as Base64, while y and the sizes are Ints.
 */
data class RegistrationSliderChallengeResponse(
    @SerializedName("captchaId")
    val captchaId: String,
    @SerializedName("bg")
    val backgroundBase64: String,
    @SerializedName("piece")
    val pieceBase64: String,
    @SerializedName("y")
    val y: Int,
    @SerializedName("bgWidth")
    val backgroundWidth: Int,
    @SerializedName("bgHeight")
    val backgroundHeight: Int,
    @SerializedName("pieceSize")
    val pieceSize: Int,
    @SerializedName("expiresIn")
    val expiresIn: Long
)
