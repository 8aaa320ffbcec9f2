/*
 * Carries a comment id and an integer type, which Gson writes under the same JSON keys.
 */
package com.melvidex.bilinovel.http.Service

import com.google.gson.annotations.SerializedName

data class LikeChapterCommentRequest(
    @SerializedName("commentId")
    val commentId: Long,
    @SerializedName("type")
    val type: Int
)
