/*
 * Request body that selects a user by numeric uid for the detail endpoint.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class UserDetailRequest(
    @SerializedName("uid") val uid: Long
)
