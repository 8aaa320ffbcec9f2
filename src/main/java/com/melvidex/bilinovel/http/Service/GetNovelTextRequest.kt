/*
 * Gson request body naming one chapter, chapterid, within the novel articleid.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class GetNovelTextRequest(
    @SerializedName("articleid")
    val articleid: Int,

    @SerializedName("chapterid")
    val chapterid: Int
)
