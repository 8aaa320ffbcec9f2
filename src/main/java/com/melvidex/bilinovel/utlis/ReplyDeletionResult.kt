/*
 * Carries the outcome of deleting a reply; the defaults mean nothing was deleted.
 */
package com.melvidex.bilinovel.utlis

data class ReplyDeletionResult(
    val deleted: Boolean = false,
    val cleanupPending: Boolean = false,
    val topicId: Long = 0L,
    val ownerId: Long = 0L,
    val deletedIds: List<Long> = emptyList()
)
