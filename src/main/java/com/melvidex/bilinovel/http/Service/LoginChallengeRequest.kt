/*
 * Carries the user name, which Gson writes under the uname key.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class LoginChallengeRequest(
    @SerializedName("uname")
    val uname: String
)
