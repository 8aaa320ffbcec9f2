/*
 * Holds vote counts per period plus two voted flags, and missing values default to zero or false.
 */
package com.melvidex.bilinovel.http.Service

data class NovelVotesResponse(
    val articleid: Int = 0,
    val dayVote: Int = 0,
    val weekVote: Int = 0,
    val monthVote: Int = 0,
    val allVote: Int = 0,
    val userVoted: Boolean = false,
    val todayVoted: Boolean = false
)
