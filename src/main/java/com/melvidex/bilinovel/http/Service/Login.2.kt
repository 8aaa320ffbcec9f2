package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * challengeId should come from LoginChallengeResponse. No field has a default, so every value must
 * be supplied.
 */
data class Login(
    @SerializedName("uname")
    val uname: String,
    @SerializedName("pass")
    val pass: String,
    @SerializedName("challengeId")
    val challengeId: String,
    @SerializedName("proof")
    val proof: String,
    @SerializedName("nonce")
    val nonce: String,
    @SerializedName("timestamp")
    val timestamp: Long
)
