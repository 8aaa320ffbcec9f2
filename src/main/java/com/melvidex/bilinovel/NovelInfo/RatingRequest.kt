/*
 * Gson writes these two fields under the JSON keys articleid and rating.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class RatingRequest(
    @SerializedName("articleid") val articleid: Int,
    @SerializedName("rating") val rating: Int
)
