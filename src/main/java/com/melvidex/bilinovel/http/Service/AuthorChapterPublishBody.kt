/*
 * Gson maps each property to the JSON key in its SerializedName, so volumeId keeps its camel case
 * while the other keys stay lowercase.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class AuthorChapterPublishBody(
    @SerializedName("articleid") val articleid: Int,
    @SerializedName("volumeId") val volumeId: Int,
    @SerializedName("chaptername") val chaptername: String,
    @SerializedName("content") val content: String,
    @SerializedName("isbody") val isbody: Int = 0,
)
