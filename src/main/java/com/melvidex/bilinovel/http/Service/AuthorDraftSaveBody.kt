/*
 * Gson-serialized request body that saves a chapter draft under an article and volume.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * Unless serializeNulls is enabled, Gson leaves out a null draftid; isbody defaults to 0.
 */
data class AuthorDraftSaveBody(
    @SerializedName("draftid") val draftid: Int? = null,
    @SerializedName("articleid") val articleid: Int,
    @SerializedName("volumeid") val volumeid: Int,
    @SerializedName("chaptername") val chaptername: String,
    @SerializedName("chaptercontent") val chaptercontent: String,
    @SerializedName("isbody") val isbody: Int = 0
)
