/*
 * Data holder that Gson fills from JSON whose keys match each property name exactly.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor and any absent JSON key
 * keeps its default.
 */
data class ChapterAttachUploadData(
    @SerializedName("attachId")
    val attachId: Int = 0,
    @SerializedName("previewUrl")
    val previewUrl: String = "",
    @SerializedName("insertHtml")
    val insertHtml: String = "",
    @SerializedName("insertToken")
    val insertToken: String = "",
    @SerializedName("fileName")
    val fileName: String = "",
    @SerializedName("size")
    val size: Long = 0,
)
