/*
 * Gson-parsed result of deleting a chapter comment: a code plus a message read from message or
 * msg.
 */
package com.melvidex.bilinovel.NovelRead

import com.google.gson.annotations.SerializedName

data class DeleteChapterCommentResponse(
    @SerializedName("code") val code: Int,
    @SerializedName(value = "message", alternate = ["msg"]) val message: String
)
