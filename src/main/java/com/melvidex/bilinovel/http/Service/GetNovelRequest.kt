/*
 * Gson request body that names one novel by its articleid.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class GetNovelRequest(
    @SerializedName("articleid")
    val articleid: Int
)
