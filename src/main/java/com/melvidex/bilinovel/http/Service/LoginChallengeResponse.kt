/*
 * Holds a challenge id, challenge text and two Long timing values, which Gson maps from JSON keys
 * of the same names.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class LoginChallengeResponse(
    @SerializedName("challengeId")
    val challengeId: String,
    @SerializedName("challenge")
    val challenge: String,
    @SerializedName("expiresIn")
    val expiresIn: Long,
    @SerializedName("timestamp")
    val timestamp: Long
)
