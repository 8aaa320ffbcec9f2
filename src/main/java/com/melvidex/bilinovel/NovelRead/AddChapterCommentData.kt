/*
 * Gson-mapped result of adding a chapter comment: the new id and, if sent, the comment.
 */
package com.melvidex.bilinovel.NovelRead

import com.google.gson.annotations.SerializedName

data class AddChapterCommentData(
    @SerializedName("commentId")
    val commentId: Long,
    @SerializedName("comment")
    val comment: ChapterCommentItem? = null
)
