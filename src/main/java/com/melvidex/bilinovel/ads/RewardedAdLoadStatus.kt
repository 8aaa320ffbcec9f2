/*
 * Snapshot of rewarded ad loading: the current phase plus an optional failure, retry time and
 * diagnostic text.
 */
package com.melvidex.bilinovel.ads

data class RewardedAdLoadStatus(
    val phase: Phase,
    val failure: RewardedAdFailure? = null,
    val retryAtMs: Long? = null,
    val diagnostic: String? = null,
) {
    enum class Phase {
        IDLE,
        INITIALIZING,
        LOADING,
        READY,
        SHOWING,
        WAITING_RETRY,
        FAILED,
    }
}
