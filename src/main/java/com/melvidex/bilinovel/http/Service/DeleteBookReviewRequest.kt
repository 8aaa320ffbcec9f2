/*
 * Request body Gson serializes with one required Long under the key "topicId".
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class DeleteBookReviewRequest(
    @SerializedName("topicId")
    val topicId: Long,
)
