/*
 * Request body Gson serializes with one required Long under the key "commentId".
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class DeleteChapterCommentRequest(
    @SerializedName("commentId")
    val commentId: Long,
)
