/*
 * Gson request body that updates an article's name, intro, keywords and status flags.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * Callers must pass articleid and articlename; the other fields default to empty text, rgroup 1,
 * fullflag 0 and progress 1.
 */
data class AuthorNovelUpdateBody(
    @SerializedName("articleid") val articleid: Int,
    @SerializedName("articlename") val articlename: String,
    @SerializedName("intro") val intro: String = "",
    @SerializedName("keywords") val keywords: String = "",
    @SerializedName("rgroup") val rgroup: Int = 1,
    @SerializedName("fullflag") val fullflag: Int = 0,
    @SerializedName("progress") val progress: Int = 1
)
