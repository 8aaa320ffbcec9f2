/*
 * Gson reads an article's id and name plus two lists: volumes of ChapterRequestEntity items and
 * flat rows of AuthorChapterRow, and a missing list stays empty.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterRequestEntity

data class AuthorChapterTreeData(
    @SerializedName("articleid") val articleid: Int = 0,
    @SerializedName("articlename") val articlename: String = "",
    @SerializedName("volumes") val volumes: List<ChapterRequestEntity> = emptyList(),
    @SerializedName("flat") val flat: List<AuthorChapterRow> = emptyList(),
)
