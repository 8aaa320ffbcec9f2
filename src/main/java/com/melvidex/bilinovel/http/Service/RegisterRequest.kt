/*
 * Carries the registration form fields plus an email code and device id, each written under the
 * JSON key in its annotation.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    @SerializedName("uname")
    val uname: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("pass")
    val pass: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("emailCode")
    val emailCode: String,
    @SerializedName("deviceId")
    val deviceId: String
)
