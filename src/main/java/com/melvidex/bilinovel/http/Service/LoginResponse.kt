/*
 * Holds the token string that Gson reads from the token key.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class LoginResponse(
    @SerializedName("token")
    val token: String
)
