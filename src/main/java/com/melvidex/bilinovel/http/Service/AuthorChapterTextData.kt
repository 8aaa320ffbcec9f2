/*
 * Gson reads a chapter's text along with its ids, name and isbody value, and any absent key keeps
 * zero or an empty string.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class AuthorChapterTextData(
    @SerializedName("articleid") val articleid: Int = 0,
    @SerializedName("chapterid") val chapterid: Int = 0,
    @SerializedName("chaptername") val chaptername: String = "",
    @SerializedName("isbody") val isbody: Int = 0,
    @SerializedName("text") val text: String = "",
)
