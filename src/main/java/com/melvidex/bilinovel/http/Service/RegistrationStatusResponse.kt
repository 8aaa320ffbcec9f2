/*
 * A missing or null cvalue key leaves the nullable Int as null.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class RegistrationStatusResponse(
    @SerializedName("cvalue")
    val cvalue: Int? = null
)
