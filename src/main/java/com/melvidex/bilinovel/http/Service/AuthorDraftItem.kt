/*
 * Gson reads one draft chapter with its ids, name, content, word count, lastupdate, ispub and
 * isbody, and each absent key keeps its zero or empty-string default.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class AuthorDraftItem(
    @SerializedName("draftid") val draftid: Int = 0,
    @SerializedName("articleid") val articleid: Int = 0,
    @SerializedName("volumeid") val volumeid: Int = 0,
    @SerializedName("chaptername") val chaptername: String = "",
    @SerializedName("chaptercontent") val chaptercontent: String = "",
    @SerializedName("words") val words: Int = 0,
    @SerializedName("lastupdate") val lastupdate: Int = 0,
    @SerializedName("ispub") val ispub: Int = 0,
    @SerializedName("isbody") val isbody: Int = 0,
)
