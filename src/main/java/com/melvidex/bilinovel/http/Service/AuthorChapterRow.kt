/*
 * Gson fills one chapter row's ids, name, order, type and word count from JSON.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, which gives a no-argument constructor, so keys absent from the
 * JSON stay zero or empty.
 */
data class AuthorChapterRow(
    @SerializedName("chapterid") val chapterid: Int = 0,
    @SerializedName("articleid") val articleid: Int = 0,
    @SerializedName("volumeid") val volumeid: Int = 0,
    @SerializedName("chaptername") val chaptername: String = "",
    @SerializedName("chapterorder") val chapterorder: Int = 0,
    @SerializedName("chaptertype") val chaptertype: Int = 0,
    @SerializedName("words") val words: Int = 0,
)
