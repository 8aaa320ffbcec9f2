/*
 * Tracks native ad slots from queued through loading, ready and showing to consumed or failed,
 * allowing one load at a time. nextLoad hands out a LoadToken for the oldest queued slot, and that
 * exact token must come back through acceptLoaded or acceptFailed before another load can start.
 * reset bumps the generation so outstanding tokens can no longer change state.
 */
package com.melvidex.bilinovel.ads

class ReaderNativeAdRequestLedger {

    enum class State {
        QUEUED,
        LOADING,
        READY,
        SHOWING,
        CONSUMED,
        FAILED
    }

    data class LoadToken(
        val generation: Long,
        val slotId: Long
    )

    private var generation: Long = 0L
    /**
     * Insertion-ordered, so readySlotIds lists slots in the order they were enqueued.
     */
    private val states: MutableMap<Long, State> = linkedMapOf()
    private val queue: ArrayDeque<Long> = ArrayDeque()
    /**
     * At most one token is outstanding, and while it is set nextLoad returns null.
     */
    private var inFlight: LoadToken? = null

    fun enqueue(slotId: Long): Boolean {
        // Ids stay known after failing or being consumed, so enqueueing the same id again returns
        // false until reset.
        if (slotId <= 0L || states.containsKey(slotId)) return false
        states[slotId] = State.QUEUED
        queue.addLast(slotId)
        return true
    }

    fun nextLoad(): LoadToken? {
        if (inFlight != null) return null
        while (queue.isNotEmpty()) {
            val slotId = queue.removeFirst()
            if (states[slotId] != State.QUEUED) continue
            val token = LoadToken(generation, slotId)
            states[slotId] = State.LOADING
            inFlight = token
            return token
        }
        return null
    }

    fun acceptLoaded(token: LoadToken): Boolean {
        // The in-flight token is cleared before the generation check, so even a stale token that
        // is rejected frees the load slot.
        if (!finishInFlight(token)) return false
        if (token.generation != generation || states[token.slotId] != State.LOADING) return false
        states[token.slotId] = State.READY
        return true
    }

    fun acceptFailed(token: LoadToken): Boolean {
        if (!finishInFlight(token)) return false
        if (token.generation != generation || states[token.slotId] != State.LOADING) return false
        states[token.slotId] = State.FAILED
        return true
    }

    fun markShowing(slotId: Long): Boolean {
        // A slot already SHOWING returns true without change; any other state returns false.
        if (states[slotId] != State.READY) return states[slotId] == State.SHOWING
        states[slotId] = State.SHOWING
        return true
    }

    fun markConsumed(slotId: Long): Boolean {
        // Consumption is allowed from READY or SHOWING; an already CONSUMED slot returns true, and
        // any other state returns false.
        if (states[slotId] != State.READY && states[slotId] != State.SHOWING) return states[slotId] == State.CONSUMED
        states[slotId] = State.CONSUMED
        return true
    }

    fun state(slotId: Long): State? = states[slotId]

    fun readySlotIds(): List<Long> = states
        .filterValues { it == State.READY }
        .keys
        .toList()

    fun reset() {
        // Tokens issued before this point no longer match the generation and are rejected
        generation += 1L
        states.clear()
        queue.clear()
    }

    private fun finishInFlight(token: LoadToken): Boolean {
        if (inFlight != token) return false
        inFlight = null
        return true
    }
}
