/*
 * Request body Gson serializes with one required String under the key "code".
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class EmailVerificationCodeRequest(
    @SerializedName("code")
    val code: String,
)
