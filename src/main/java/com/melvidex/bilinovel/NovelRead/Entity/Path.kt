/*
 * Holds an image path and its aspect ratio, mapped from matching JSON keys by Gson.
 */
package com.melvidex.bilinovel.NovelRead.Entity

import com.google.gson.annotations.SerializedName

data class Path(
    @SerializedName("path")
    val path: String = "",
    @SerializedName("aspectRatio")
    val aspectRatio: Double = 0.0
)
