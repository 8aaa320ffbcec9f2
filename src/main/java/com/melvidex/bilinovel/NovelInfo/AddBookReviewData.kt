/*
 * Carries the topicid field that Gson maps from AddBookReviewResponse's data object.
 */
package com.melvidex.bilinovel.NovelInfo

import com.google.gson.annotations.SerializedName

data class AddBookReviewData(
    @SerializedName("topicid")
    val topicid: Long
)
