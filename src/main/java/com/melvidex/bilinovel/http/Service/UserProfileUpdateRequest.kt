/*
 * Profile update body; Gson writes all six fields, so each request sends the full profile, with
 * sex as an integer.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class UserProfileUpdateRequest(
    @SerializedName("name") val name: String,
    @SerializedName("sex") val sex: Int,
    @SerializedName("qq") val qq: String,
    @SerializedName("url") val url: String,
    @SerializedName("sign") val sign: String,
    @SerializedName("intro") val intro: String
)
