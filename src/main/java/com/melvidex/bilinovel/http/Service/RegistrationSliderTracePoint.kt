/*
 * Gson reads the timestamp property from the short JSON key t.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class RegistrationSliderTracePoint(
    @SerializedName("x")
    val x: Int,
    @SerializedName("y")
    val y: Int,
    @SerializedName("t")
    val timestamp: Long
)
