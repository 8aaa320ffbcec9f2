/*
 * Gson response to a log upload, giving how many entries the server accepted.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class AppLogUploadResponse(
    @SerializedName("acceptedCount")
    val acceptedCount: Int
)
