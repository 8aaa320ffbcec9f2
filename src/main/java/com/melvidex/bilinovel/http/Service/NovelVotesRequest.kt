/*
 * Wraps one article id, with no default, so callers must always supply it.
 */
package com.melvidex.bilinovel.http.Service

data class NovelVotesRequest(
    val articleid: Int
)
