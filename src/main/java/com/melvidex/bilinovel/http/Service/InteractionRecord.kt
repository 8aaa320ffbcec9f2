/*
 * Describes one interaction entry; every field has a default, and only ratingScore may be null.
 */
package com.melvidex.bilinovel.http.Service

data class InteractionRecord(
    val recordId: Int = 0,
    val ratingScore: Int? = null,
    val type: String = "",
    val uid: Int = 0,
    val uname: String = "",
    val value: Int = 0,
    val time: Long = 0L,
    val timeText: String = ""
)
