/*
 * Turns a flat list of book replies into a display-ordered list of threads. build drops hidden and
 * topic items, keeps one reply per postid, and sorts by posttime. It then links each reply to a
 * parent, either from explicit replypid values or from mentions parsed by extractMentionTarget.
 * Finally it walks each tree depth-first, appending copies with a flattened depth and an optional
 * replyToPoster, while a shared visited set emits each postid once.
 */
package com.melvidex.bilinovel.NovelInfo

import java.util.Locale

object BookReplyThreads {

    /**
     * A floorIndex of 0 means no floor was named, and a blank poster means no name was found.
     */
    private data class MentionTarget(
        val floorIndex: Int,
        val poster: String
    )

    fun build(replies: List<BookReplyItem>): List<BookReplyItem> {
        val visibleReplies = visibleReplyItems(replies)
        if (visibleReplies.isEmpty()) return emptyList()

        val result = mutableListOf<BookReplyItem>()
        val uniqueReplies = visibleReplies
            .distinctBy { it.postid }
            .sortedBy { it.posttime }
        val repliesById = uniqueReplies.associateBy { it.postid }
        /**
         * One nonzero replypid anywhere switches the whole list to explicit mode, so mention
         * inference is skipped for every reply.
         */
        val hasExplicitReplyGraph = uniqueReplies.any { it.replypid != 0L }
        val floorMap = HashMap<Int, Long>()
        /**
         * Floors are 1-based positions in time order, so the third-oldest reply is floor 3.
         */
        uniqueReplies.forEachIndexed { index, item ->
            floorMap[index + 1] = item.postid
        }

        val childrenByParentId = HashMap<Long, MutableList<BookReplyItem>>()
        val roots = ArrayList<BookReplyItem>()
        val nestedRoots = ArrayList<BookReplyItem>()
        val implicitParentById = HashMap<Long, Long>()
        if (!hasExplicitReplyGraph) {
            // Without reply ids, infer parents from "@floor" or "@poster" mentions in the text
            val latestReplyIdByPoster = HashMap<String, BookReplyItem>()
            uniqueReplies.forEach { item ->
                val mention = extractMentionTarget(item.posttext)
                val inferredParentId = when {
                    mention.floorIndex > 0 -> floorMap[mention.floorIndex]
                    // The map is updated only after the lookup, so a name mention resolves to that
                    // poster's latest earlier reply, matched case-insensitively.
                    mention.poster.isNotBlank() -> latestReplyIdByPoster[mention.poster.lowercase(Locale.ROOT)]?.postid
                    else -> null
                }
                if (inferredParentId != null && inferredParentId != item.postid) {
                    implicitParentById[item.postid] = inferredParentId
                }
                latestReplyIdByPoster[item.poster.lowercase(Locale.ROOT)] = item
            }
        }

        uniqueReplies.forEach { item ->
            val effectiveReplypid = if (hasExplicitReplyGraph) item.replypid else implicitParentById[item.postid] ?: 0L
            val parent = effectiveReplypid.takeIf { it != 0L }?.let(repliesById::get)
            when {
                // Replies with no stored and no inferred parent go to nestedRoots, which are
                // emitted before roots. Roots hold replies whose replypid points to a post absent
                // from the list.
                item.replypid == 0L && parent == null -> nestedRoots.add(item)
                parent != null -> {
                    // In explicit mode the effective id equals replypid, so the item is kept
                    // unchanged. Only inferred links are copied with the parent's poster.
                    val normalizedItem = if (item.replypid == effectiveReplypid) item else item.copy(
                        replypid = effectiveReplypid,
                        replyToPoster = parent.poster
                    )
                    childrenByParentId.getOrPut(effectiveReplypid) { mutableListOf() }.add(normalizedItem)
                }
                else -> {
                    roots.add(item)
                }
            }
        }

        roots.sortBy { it.posttime }
        nestedRoots.sortBy { it.posttime }
        childrenByParentId.values.forEach { bucket -> bucket.sortBy { it.posttime } }

        val visited = HashSet<Long>()
        fun appendTree(item: BookReplyItem, depth: Int, parentPoster: String?) {
            // A repeat postid returns here, which also stops cycles in the reply graph.
            if (!visited.add(item.postid)) return

            val parent = item.replypid.takeIf { it != 0L }?.let(repliesById::get)
            // Nesting is flattened to two levels: 0 for a root and 1 for any reply below it.
            val renderedIndent = if (depth <= 0) 0 else 1
            // Walk up the reply chain to the thread root, stopping on cycles or missing parents
            val seen = mutableSetOf<Long>()
            var threadRoot = item
            while (threadRoot.replypid != 0L && seen.add(threadRoot.postid)) {
                threadRoot = repliesById[threadRoot.replypid] ?: break
            }
            val rootId = item.threadRootId ?: threadRoot.postid
            // Precomputed threadRootId and replyTargetId values win. Otherwise, if the parent
            // itself replies to something, the parent is the target. If not, a positive replyppid
            // different from replypid is used.
            val targetId = item.replyTargetId ?: when {
                item.replypid == 0L -> 0L
                parent != null && parent.replypid != 0L -> item.replypid
                item.replyppid > 0L && item.replyppid != item.replypid -> item.replyppid
                else -> item.replypid
            }
            // Only name the replied-to poster when the target is not the thread root itself
            val renderedParentPoster = if (targetId > 0L && targetId != rootId) {
                repliesById[targetId]?.poster ?: item.replyToPoster
            } else {
                null
            }
            result.add(
                item.copy(
                    depth = renderedIndent,
                    replyToPoster = renderedParentPoster
                )
            )
            val currentRootPoster = if (depth == 0) item.poster else parentPoster
            childrenByParentId[item.postid]?.forEach {
                appendTree(it, depth + 1, currentRootPoster)
            }
        }

        val visibleRoots = buildList {
            addAll(nestedRoots)
            addAll(roots)
        }

        visibleRoots.forEach { appendTree(item = it, depth = 0, parentPoster = null) }
        /**
         * Replies that no root reaches, such as members of a reply cycle, are emitted here in time
         * order, each starting as its own root.
         */
        uniqueReplies.filterNot { visited.contains(it.postid) }.forEach {
            appendTree(item = it, depth = 0, parentPoster = null)
        }
        return result
    }

    private fun visibleReplyItems(replies: List<BookReplyItem>): List<BookReplyItem> {
        return replies.filter { it.istopic == 0 && it.display == 0 }
    }

    private fun extractMentionTarget(content: String): MentionTarget {
        // The first pattern reads "@floor#" followed by a name in ❮❯. If the floor digits do not
        // parse as an Int, the name is still kept, with floor 0.
        Regex("""@(\d+)#\s*❮([^❯]+)❯""")
            .find(content)
            ?.let { matchResult ->
                if (matchResult.groupValues.size >= 3) {
                    return matchResult.groupValues[1].toIntOrNull()?.let { floorIndex ->
                        MentionTarget(
                            floorIndex = floorIndex,
                            poster = matchResult.groupValues[2].trim()
                        )
                    } ?: MentionTarget(
                        floorIndex = 0,
                        poster = matchResult.groupValues[2].trim()
                    )
                }
            }

        // As a fallback, the first "@" token up to "#" or whitespace is taken as a poster name.
        return Regex("""@([^#\s]+)""")
            .find(content)
            ?.groupValues
            ?.get(1)
            ?.trim()
            ?.let { MentionTarget(floorIndex = 0, poster = it) }
            ?: MentionTarget(floorIndex = 0, poster = "")
    }
}
