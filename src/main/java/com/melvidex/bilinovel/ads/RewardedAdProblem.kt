/*
 * Holds a user-facing ad error message with optional diagnostic detail.
 */
package com.melvidex.bilinovel.ads

data class RewardedAdProblem(
    val message: String,
    val diagnostic: String? = null
)
