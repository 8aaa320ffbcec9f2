package com.melvidex.bilinovel.utlis

import java.util.HashSet

// Allows one in-flight operation per key; further acquires for the same key fail until it is released.
class ReactionThrottle {
    private val inFlight = HashSet<String>()

    /**
     * add returns false when the key is already held; releasing an unheld key does nothing.
     */
    fun tryAcquire(key: String): Boolean = inFlight.add(key)

    fun release(key: String) {
        inFlight.remove(key)
    }
}
