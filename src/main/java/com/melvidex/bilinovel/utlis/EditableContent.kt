/*
 * Holds one editable item's type, ids, text, spoiler flag and remaining seconds.
 */
package com.melvidex.bilinovel.utlis

data class EditableContent(
    val type: String,
    val id: Long,
    val topicId: Long,
    val articleId: Int?,
    val title: String,
    val content: String,
    val isSpoiler: Int,
    val remainingSeconds: Long
)
