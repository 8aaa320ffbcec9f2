/*
 * Maps a chapter payload read by Gson, holding body text, chapter name, a list of Path images,
 * ids, flags and two optional timestamps.
 */
package com.melvidex.bilinovel.NovelRead.Entity

import com.google.gson.annotations.SerializedName

/**
 * Postdate and lastupdate are nullable and default to null, so an absent timestamp differs from
 * zero.
 */
data class TextRequestEntity(
    @SerializedName("text")
    val text: String = "",
    @SerializedName("chaptername")
    val chaptername: String = "",
    @SerializedName("images")
    val images: List<Path> = listOf(),
    @SerializedName("articleid")
    val articleid: Int = 0,
    @SerializedName("chapterid")
    val chapterid: Int = 0,
    @SerializedName("isImage")
    val isImage: Boolean = false,
    @SerializedName("isbody")
    val isbody: Int = 0,
    @SerializedName("postdate")
    val postdate : Long? = null,
    @SerializedName("lastupdate")
    val lastupdate : Long? = null
)
