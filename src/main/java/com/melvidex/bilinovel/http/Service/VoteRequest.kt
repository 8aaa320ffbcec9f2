/*
 * Vote body keyed by property names; votes defaults to one.
 */
package com.melvidex.bilinovel.http.Service

data class VoteRequest(
    val articleid: Int,
    val votes: Int = 1
)
