/*
 * Caches values per session and request, evicting the least recently used key past capacity and
 * reporting expired entries as misses. Writing takes two steps: beginWrite reserves an empty
 * entry, and the returned Write commits only while that exact entry is still mapped, so a newer
 * beginWrite or invalidate makes a pending commit fail.
 */
package com.melvidex.bilinovel.cache

import android.os.SystemClock

class BrowsePageCache<K, V : Any>(
    private val capacity: Int,
    private val now: () -> Long = { SystemClock.elapsedRealtime() }
) {
    class Write<V> internal constructor(
        private val commit: (V, Long) -> Boolean
    ) {
        operator fun invoke(value: V, remainingMs: Long = TTL_MS): Boolean {
            return commit(value, remainingMs)
        }
    }

    class Entry<V>(
        var value: V? = null,
        var expiresAt: Long = 0L
    )

    data class Key<K>(
        val session: String?,
        val request: K
    )

    // Access-ordered, so the first key is always the least recently used one.
    private val entries = LinkedHashMap<Key<K>, Entry<V>>(16, 0.75f, true)

    @Synchronized
    fun get(session: String?, request: K): V? {
        val entry = entries[Key(session, request)] ?: return null
        val value = entry.value
        /**
         * An uncommitted entry keeps expiresAt at 0, so it reads as a miss.
         */
        return if (now() < entry.expiresAt) value else null
    }

    @Synchronized
    fun beginWrite(session: String?, request: K): Write<V> {
        val key = Key(session, request)
        val entry = Entry<V>()
        entries[key] = entry
        // Re-beginning an existing key only replaces its entry, so eviction happens only when a
        // new key grows the map.
        if (entries.size > capacity) entries.remove(entries.keys.first())
        return Write { value, remainingMs ->
            synchronized(this) {
                // Only commit if this write's entry has not been replaced or evicted meanwhile.
                if (entries[key] === entry && remainingMs > 0) {
                    entry.value = value
                    // A nonpositive remainingMs refuses the commit, and a larger one is capped, so
                    // 2 hours becomes 30 minutes.
                    entry.expiresAt = now() + remainingMs.coerceAtMost(TTL_MS)
                    true
                } else false
            }
        }
    }

    @Synchronized
    fun invalidate(session: String?, matches: (K) -> Boolean) {
        val iterator = entries.keys.iterator()
        while (iterator.hasNext()) {
            val key = iterator.next()
            // A null session matches only keys stored with a null session.
            if (key.session == session && matches(key.request)) iterator.remove()
        }
    }

    @Synchronized
    fun clear() {
        entries.clear()
    }

    companion object {
        const val TTL_MS: Long = 30L * 60_000L
    }
}
