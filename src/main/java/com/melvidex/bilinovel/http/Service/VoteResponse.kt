/*
 * Vote reply carrying only an optional message, null when absent.
 */
package com.melvidex.bilinovel.http.Service

data class VoteResponse(
    val msg: String? = null
)
