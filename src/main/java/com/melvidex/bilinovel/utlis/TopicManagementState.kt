/*
 * Carries a topic's owner, title and good, top and lock flags.
 */
package com.melvidex.bilinovel.utlis

data class TopicManagementState(
    val id: Long,
    val ownerId: Long,
    val title: String?,
    val isgood: Int,
    val istop: Int,
    val islock: Int
)
