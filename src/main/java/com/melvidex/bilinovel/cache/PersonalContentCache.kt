package com.melvidex.bilinovel.cache

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory cache of the user's own content lists (reviews, replies, posts, chapter comments), kept
 * for TTL_MS. The loader gets (countTotal, countOnly): the total is asked for only while this cache
 * does not know it yet, and a count-only request is answered from the known total when possible.
 */
class PersonalContentCache(
    private val ttlMs: Long = TTL_MS,
    private val nowMs: () -> Long = SystemClock::elapsedRealtime,
) {
    enum class Kind { REVIEW, REVIEW_REPLY, POST, POST_REPLY, CHAPTER, CHAPTER_REPLY }

    data class Page<T>(
        val list: List<T>,
        val total: Int,
        val pageNum: Int,
        val pageSize: Int,
        val pages: Int,
    )

    private data class ListKey(val uid: Long, val kind: Kind, val sort: String?)
    private data class PageKey(val list: ListKey, val page: Int, val size: Int)
    private class Entry<V>(val value: V, val storedAtMs: Long)

    private val pages = ConcurrentHashMap<PageKey, Entry<Page<*>>>()
    private val totals = ConcurrentHashMap<ListKey, Entry<Int>>()

    @Volatile
    private var generation = 0L

    @Suppress("UNCHECKED_CAST")
    suspend fun <T> load(
        uid: Long,
        kind: Kind,
        page: Int,
        size: Int,
        sort: String? = null,
        countOnly: Boolean = false,
        loader: suspend (countTotal: Boolean, countOnly: Boolean) -> Page<T>,
    ): Page<T> {
        val listKey = ListKey(uid, kind, sort)
        val knownTotal = totals[listKey]?.takeIf { isFresh(it.storedAtMs) }?.value
        if (countOnly && knownTotal != null) {
            return Page(emptyList(), knownTotal, page, size, pagesFor(knownTotal, size))
        }
        val pageKey = PageKey(listKey, page, size)
        if (!countOnly) {
            pages[pageKey]?.takeIf { isFresh(it.storedAtMs) }?.let { return it.value as Page<T> }
        }
        val startGeneration = generation
        val loaded = loader(knownTotal == null, countOnly)
        // Without countTotal the server leaves total out, so the known total is filled in.
        val result = if (knownTotal == null) loaded
        else loaded.copy(total = knownTotal, pages = pagesFor(knownTotal, size))
        if (generation == startGeneration) {
            val now = nowMs()
            if (knownTotal == null) totals[listKey] = Entry(result.total, now)
            if (!countOnly) pages[pageKey] = Entry(result, now)
        }
        return result
    }

    /** Drops everything, e.g. after the user edited or deleted own content. */
    fun invalidate() {
        generation++
        pages.clear()
        totals.clear()
    }

    private fun isFresh(storedAtMs: Long) = nowMs() - storedAtMs in 0 until ttlMs

    private fun pagesFor(total: Int, size: Int) = if (size <= 0) 0 else (total + size - 1) / size

    companion object {
        const val TTL_MS = 5 * 60 * 1000L

        @JvmStatic
        val shared: PersonalContentCache = PersonalContentCache()
    }
}
