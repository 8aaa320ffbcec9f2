package com.melvidex.bilinovel.cache

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory cache of chapter / volume discussion pages, kept for TTL_MS. Keys carry the account
 * (Scope.uid), so accounts never share pages. A load that was running while its entries were
 * invalidated does not store its result.
 */
class ChapterDiscussionCache(
    private val ttlMs: Long = TTL_MS,
    private val nowMs: () -> Long = SystemClock::elapsedRealtime,
) {
    /** uid + book + chapter, and the volume when the discussion is per volume. */
    data class Scope(
        val uid: Long,
        val book: Int,
        val chapter: Int = 0,
        val volume: Int? = null,
    )

    enum class Kind { THREADS, REPLIES, VOLUMES, COUNT }

    data class Key(
        val scope: Scope,
        val kind: Kind,
        val sort: String = "",
        val page: Int = 1,
        val size: Int = 10,
        val rootCid: Long = 0L,
        val offset: Int = 0,
    )

    private class Entry(val value: Any?, val storedAtMs: Long)

    private val entries = ConcurrentHashMap<Key, Entry>()

    @Volatile
    private var generation = 0L

    @Suppress("UNCHECKED_CAST")
    suspend fun <T> load(key: Key, loader: suspend () -> T): T {
        entries[key]?.takeIf { isFresh(it) }?.let { return it.value as T }
        val startGeneration = generation
        val value = loader()
        if (generation == startGeneration) entries[key] = Entry(value, nowMs())
        return value
    }

    fun isFresh(key: Key): Boolean = entries[key]?.let { isFresh(it) } ?: false

    /** Drops everything. */
    fun invalidate() {
        generation++
        entries.clear()
    }

    /** Drops the pages of one scope (any kind, sort or page). */
    fun invalidate(scope: Scope) {
        generation++
        entries.keys.removeAll { it.scope == scope }
    }

    /** Drops every chapter and volume of a book for one account. */
    fun invalidateBook(uid: Long, book: Int) {
        generation++
        entries.keys.removeAll { it.scope.uid == uid && it.scope.book == book }
    }

    private fun isFresh(entry: Entry): Boolean = nowMs() - entry.storedAtMs in 0 until ttlMs

    companion object {
        const val TTL_MS = 5 * 60 * 1000L

        @JvmStatic
        val shared: ChapterDiscussionCache = ChapterDiscussionCache()
    }
}
