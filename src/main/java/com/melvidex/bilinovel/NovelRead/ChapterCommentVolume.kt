/*
 * Pairs a volume's integer id with a name that may be null.
 */
package com.melvidex.bilinovel.NovelRead

data class ChapterCommentVolume(
    val id: Int,
    val name: String?,
)
