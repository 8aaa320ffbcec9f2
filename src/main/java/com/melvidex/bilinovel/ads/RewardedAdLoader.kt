/*
 * Loads and caches a single rewarded ad of type T and publishes each lifecycle phase through
 * status. Callers call preload or prepare. Loading waits for onInitialized, then runs loadAd under
 * a timeout, and failures retry on AdLoadRetryPolicy delays until it returns none. takeForShow
 * hands the ad out as SHOWING, and finishShowing goes back to IDLE and starts the next load. Clock
 * and timers come in as nowMs and schedule, whose returned function cancels the action, and each
 * load gets a numbered request that stale callbacks and timers are checked against.
 */
package com.melvidex.bilinovel.ads

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal class RewardedAdLoader<T : Any>(
    private val nowMs: () -> Long,
    private val schedule: (delayMs: Long, action: () -> Unit) -> () -> Unit,
    private val loadAd: (done: (T) -> Unit, fail: (RewardedAdFailure, String?) -> Unit) -> Unit
) {
    private val mutableStatus = MutableStateFlow(RewardedAdLoadStatus(RewardedAdLoadStatus.Phase.IDLE))
    val status: StateFlow<RewardedAdLoadStatus> = mutableStatus.asStateFlow()

    private var cachedAd: T? = null
    private var loadedAtMs = 0L
    private var initialized = false
    private var preloadRequested = false
    /**
     * Id of the load whose callbacks and timeout still count, or null when none is in flight;
     * requestSequence only grows, so each startLoad gets a new id.
     */
    private var activeRequest: Long? = null
    private var requestSequence = 0L
    /**
     * Index passed to AdLoadRetryPolicy; it grows by one per scheduled retry and returns to 0 on
     * success, after a show, or on a user-initiated preload.
     */
    private var retryIndex = 0
    private var cancelTimeout: (() -> Unit)? = null
    private var cancelRetry: (() -> Unit)? = null

    fun onInitialized() {
        if (initialized) return
        initialized = true
        // A preload asked for before initialization left the phase at INITIALIZING, or FAILED
        // after its timeout; resetting to IDLE lets the preload below pass its phase checks.
        if (!preloadRequested) return
        cancelTimeout?.invoke()
        cancelTimeout = null
        mutableStatus.value = RewardedAdLoadStatus(RewardedAdLoadStatus.Phase.IDLE)
        preload(userInitiated = false)
    }

    fun preload(userInitiated: Boolean = false) {
        preloadRequested = true
        expireCachedAd()
        val phase = status.value.phase
        // Nothing to start while busy or holding an ad; a READY ad too old to keep was already
        // turned into IDLE just above.
        if (phase in setOf(
                RewardedAdLoadStatus.Phase.LOADING,
                RewardedAdLoadStatus.Phase.READY,
                RewardedAdLoadStatus.Phase.SHOWING,
                RewardedAdLoadStatus.Phase.INITIALIZING
            )
        ) return
        // Automatic preloads leave a pending retry or a final failure alone; only a user request
        // overrides them.
        if (!userInitiated && phase in setOf(
                RewardedAdLoadStatus.Phase.WAITING_RETRY,
                RewardedAdLoadStatus.Phase.FAILED
            )
        ) return
        if (!initialized) {
            mutableStatus.value = RewardedAdLoadStatus(RewardedAdLoadStatus.Phase.INITIALIZING)
            // Only the wait for initialization is timed here; if onInitialized comes first it
            // cancels this, and the load then gets its own timeout.
            cancelTimeout = schedule(LOAD_TIMEOUT_MS) {
                cancelTimeout = null
                if (!initialized) {
                    mutableStatus.value = RewardedAdLoadStatus(
                        RewardedAdLoadStatus.Phase.FAILED,
                        RewardedAdFailure.INITIALIZATION
                    )
                }
            }
            return
        }
        if (userInitiated) retryIndex = 0
        startLoad()
    }

    fun isReady(): Boolean {
        expireCachedAd()
        return status.value.phase == RewardedAdLoadStatus.Phase.READY && cachedAd != null
    }

    suspend fun prepare(): RewardedAdLoadStatus {
        preload(userInitiated = true)
        // The wait also covers INITIALIZING and LOADING, which are not settled phases. The TIMEOUT
        // result is only returned, never published to status, so a load still running keeps going.
        return withTimeoutOrNull(LOAD_TIMEOUT_MS) {
            status.first {
                it.phase == RewardedAdLoadStatus.Phase.READY ||
                    it.phase == RewardedAdLoadStatus.Phase.WAITING_RETRY ||
                    it.phase == RewardedAdLoadStatus.Phase.FAILED ||
                    it.phase == RewardedAdLoadStatus.Phase.SHOWING
            }
        } ?: RewardedAdLoadStatus(
            RewardedAdLoadStatus.Phase.FAILED,
            RewardedAdFailure.TIMEOUT
        )
    }

    fun takeForShow(): T? {
        if (!isReady()) return null
        val ad = cachedAd ?: return null
        cachedAd = null
        mutableStatus.value = RewardedAdLoadStatus(RewardedAdLoadStatus.Phase.SHOWING)
        return ad
    }

    fun finishShowing() {
        if (status.value.phase != RewardedAdLoadStatus.Phase.SHOWING) return
        mutableStatus.value = RewardedAdLoadStatus(RewardedAdLoadStatus.Phase.IDLE)
        // The next load after a show starts again at the first retry delay.
        retryIndex = 0
        preload(userInitiated = false)
    }

    private fun startLoad() {
        cancelRetry?.invoke()
        cancelRetry = null
        cancelTimeout?.invoke()
        // The new id turns the previous request's late callbacks and timer into no-ops, since both
        // are compared with activeRequest.
        val request = requestSequence + 1
        requestSequence = request
        activeRequest = request
        mutableStatus.value = RewardedAdLoadStatus(RewardedAdLoadStatus.Phase.LOADING)
        cancelTimeout = schedule(LOAD_TIMEOUT_MS) { fail(request, RewardedAdFailure.TIMEOUT) }
        try {
            // The done callback is checked against activeRequest, so an ad that arrives after a
            // timeout or after a newer load has started is dropped.
            loadAd(
                { ad ->
                    if (activeRequest == request) {
                        endRequest()
                        cachedAd = ad
                        loadedAtMs = nowMs()
                        retryIndex = 0
                        mutableStatus.value = RewardedAdLoadStatus(RewardedAdLoadStatus.Phase.READY)
                    }
                },
                { failure, diagnostic -> fail(request, failure, diagnostic) }
            )
        } catch (error: Exception) {
            // A synchronous throw from loadAd becomes a SERVICE failure of this same request, so
            // it retries like any other failure.
            fail(
                request,
                RewardedAdFailure.SERVICE,
                "stage=ad-load\nexception=${error.javaClass.simpleName}"
            )
        }
    }

    private fun fail(request: Long, failure: RewardedAdFailure, diagnostic: String? = null) {
        // Ignores timeouts and failures of a request that already ended or was replaced.
        if (activeRequest != request) return
        endRequest()
        cachedAd = null
        val delayMs = AdLoadRetryPolicy.delayMs(retryIndex)
        // A null delay ends retrying: the phase stays FAILED until a user-initiated preload starts
        // over with retryIndex 0.
        if (delayMs == null) {
            mutableStatus.value = RewardedAdLoadStatus(
                RewardedAdLoadStatus.Phase.FAILED,
                failure,
                diagnostic = diagnostic
            )
            return
        }
        retryIndex += 1
        mutableStatus.value = RewardedAdLoadStatus(
            RewardedAdLoadStatus.Phase.WAITING_RETRY,
            failure,
            retryAtMs = nowMs() + delayMs,
            diagnostic = diagnostic
        )
        // Retry only if no newer request was started meanwhile.
        cancelRetry = schedule(delayMs) {
            if (requestSequence == request &&
                status.value.phase == RewardedAdLoadStatus.Phase.WAITING_RETRY
            ) {
                cancelRetry = null
                startLoad()
            }
        }
    }

    private fun endRequest() {
        activeRequest = null
        cancelTimeout?.invoke()
        cancelTimeout = null
    }

    private fun expireCachedAd() {
        if (status.value.phase != RewardedAdLoadStatus.Phase.READY) return
        // For example, an ad loaded at 1,000 ms is kept at 3,600,999 ms; at 3,601,000 ms its age
        // equals MAX_AD_AGE_MS and it is dropped.
        if (nowMs() - loadedAtMs < MAX_AD_AGE_MS) return
        cachedAd = null
        mutableStatus.value = RewardedAdLoadStatus(RewardedAdLoadStatus.Phase.IDLE)
    }

    companion object {
        /**
         * Used for the initialization wait, each load attempt and the wait in prepare.
         */
        const val LOAD_TIMEOUT_MS = 30_000L
        private const val MAX_AD_AGE_MS = 60 * 60 * 1000L
    }
}
