/*
 * Two outcome flags for a topic management action, both false by default.
 */
package com.melvidex.bilinovel.utlis

data class TopicManagementResult(
    val deleted: Boolean = false,
    val cleanupPending: Boolean = false
)
