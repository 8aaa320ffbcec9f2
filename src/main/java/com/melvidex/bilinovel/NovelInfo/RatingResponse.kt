/*
 * Gson reads the server's score from the JSON key rating.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class RatingResponse(
    @SerializedName("rating") val rating: Int
)
