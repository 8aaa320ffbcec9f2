/*
 * Loads a tab-separated phrase table from the app's assets once, then rewrites strings by
 * replacing, at each position, the longest listed phrase that starts there. ensureLoaded must run
 * before remap has any effect. Until then, or after a failed load, remap returns its input
 * unchanged. Loading uses double-checked locking on the volatile flag and publishes the finished
 * bucket map in one assignment.
 */
package com.melvidex.bilinovel.utlis

import android.content.Context
import android.util.Log

object TwPhraseDict {
    private const val TAG = "TwPhraseDict"
    private const val ASSET_PATH = "opencc/TWPhrases.txt"

    @Volatile
    private var loaded = false

    // 按短语首字分桶，桶内按原词长度降序，保证最长匹配优先
    private var buckets: Map<Char, Array<Pair<String, String>>> = emptyMap()

    fun ensureLoaded(context: Context) {
        if (loaded) return
        synchronized(this) {
            if (loaded) return
            try {
                val grouped = HashMap<Char, MutableList<Pair<String, String>>>()
                context.applicationContext.assets.open(ASSET_PATH)
                    .bufferedReader(Charsets.UTF_8)
                    .useLines { lines ->
                        for (raw in lines) {
                            val line = raw.trim()
                            if (line.isEmpty() || line.startsWith("#")) continue
                            val tab = line.indexOf('\t')
                            // A tab at index 0 would give an empty source phrase, so such lines
                            // are skipped, as are lines with no tab.
                            if (tab <= 0) continue
                            val from = line.substring(0, tab)
                            // Only the first space-separated target is kept, so a line with
                            // several candidates maps to the first one.
                            val to = line.substring(tab + 1).trim().substringBefore(' ')
                            if (from.isEmpty() || to.isEmpty() || from == to) continue
                            grouped.getOrPut(from[0]) { ArrayList() }
                                .add(Pair(from, to))
                        }
                    }
                val map = LinkedHashMap<Char, Array<Pair<String, String>>>()
                for ((key, list) in grouped) {
                    // Sorting by descending length makes the first hit in remap the longest match.
                    // The sort is stable, so phrases of equal length keep their file order.
                    if (list.size > 1) list.sortByDescending { it.first.length }
                    map[key] = list.toTypedArray()
                }
                buckets = map
                val total = grouped.values.sumOf { it.size }
                Log.i(TAG, "loaded $total TW phrases")
            } catch (t: Throwable) {
                Log.w(TAG, "load $ASSET_PATH failed, TW remap disabled", t)
                buckets = emptyMap()
            } finally {
                // This is set even after a failure, so a missing or broken asset is not retried on
                // later calls.
                loaded = true
            }
        }
    }

    fun remap(s: String): String {
        val b = buckets
        if (b.isEmpty() || s.isEmpty()) return s
        val out = StringBuilder(s.length + 8)
        var i = 0
        val n = s.length
        while (i < n) {
            val list = b[s[i]]
            var replaced = false
            if (list != null) {
                for (p in list) {
                    // The bound check stops a phrase from running past the end of the input. For
                    // example, with n = 5 and i = 4, a three-character phrase is skipped.
                    if (i + p.first.length <= n && s.regionMatches(i, p.first, 0, p.first.length)) {
                        out.append(p.second)
                        i += p.first.length
                        replaced = true
                        break
                    }
                }
            }
            if (!replaced) {
                out.append(s[i])
                i++
            }
        }
        return out.toString()
    }
}
