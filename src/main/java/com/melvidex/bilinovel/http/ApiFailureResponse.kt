/*
 * Maps an HTTP response to a health state and picks which request paths count toward monitoring;
 * classify tests its rules in order, so the first match wins.
 */
package com.melvidex.bilinovel.http

object ApiFailureResponse {
    enum class State {
        HEALTHY,
        UNAVAILABLE,
        IGNORE,
    }

    fun classify(
        httpCode: Int,
        objectBody: Boolean,
        businessCode: Int?,
    ): State = when {
        // Business code 501 in an object body is ignored before any HTTP status rule applies.
        businessCode == ClientUpgradeRequiredException.CODE && objectBody -> State.IGNORE
        httpCode == 401 || httpCode == 429 -> State.IGNORE
        httpCode == 403 && objectBody -> State.IGNORE
        httpCode == 404 || httpCode == 405 || httpCode == 408 || httpCode >= 500 -> State.UNAVAILABLE
        httpCode == 403 && !objectBody -> State.UNAVAILABLE
        // A 2xx status other than 204 without an object body counts as unavailable.
        httpCode in 200..299 && httpCode != 204 && !objectBody -> State.UNAVAILABLE
        objectBody -> State.HEALTHY
        else -> State.IGNORE
    }

    fun monitors(path: String): Boolean {
        // Paths lacking the "/client/bilinovel/" prefix give an empty endpoint and are not
        // monitored.
        val endpoint = path.substringAfter("/client/bilinovel/", "")
        if (endpoint.isEmpty()) return false
        if (endpoint.startsWith("ads/")) return false
        if (endpoint.startsWith("app_log/")) return false
        if (endpoint.contains("heartbeat", ignoreCase = true)) return false
        if (endpoint.startsWith("online/")) return false
        return true
    }
}
