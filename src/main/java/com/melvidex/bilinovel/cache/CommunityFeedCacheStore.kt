/*
 * Keeps short-lived in-memory copies of community data (book review lists, details and replies,
 * and circle lists, details and replies) in six concurrent maps. Each put stamps the value with
 * the current time, and each get returns it only while it is younger than TTL_MS, otherwise null,
 * so the caller must fetch and put again. Reply caches hold only page 1, so other pages always
 * miss. Invalidation drops entries by key prefix or clears whole maps, and the edit and clear
 * methods also reset the shared PersonalContentCache and ChapterDiscussionCache.
 */
package com.melvidex.bilinovel.cache

import com.melvidex.bilinovel.MainFragmentPager.CircleFeedItem
import com.melvidex.bilinovel.MainFragmentPager.CircleReplyItem
import com.melvidex.bilinovel.NovelInfo.BookReplyItem
import com.melvidex.bilinovel.NovelInfo.BookReviewItem
import java.util.concurrent.ConcurrentHashMap

object CommunityFeedCacheStore {

    /**
     * Five minutes: 5 * 60 * 1000 = 300000 ms.
     */
    const val TTL_MS = 5 * 60 * 1000L

    data class PagedList<T>(
        val items: List<T>,
        val totalPages: Int
    )

    /**
     * The timestamp is the put time. A stale entry is not removed on read; it stays until
     * overwritten, invalidated or cleared.
     */
    data class Entry<T>(val data: T, val timestamp: Long)

    private val bookReviewLists = ConcurrentHashMap<String, Entry<PagedList<BookReviewItem>>>()
    private val bookReviewDetails = ConcurrentHashMap<Long, Entry<BookReviewItem>>()
    private val bookReviewReplies = ConcurrentHashMap<String, Entry<PagedList<BookReplyItem>>>()
    private val circleLists = ConcurrentHashMap<String, Entry<PagedList<CircleFeedItem>>>()
    private val circleDetails = ConcurrentHashMap<Long, Entry<CircleFeedItem>>()
    private val circleReplies = ConcurrentHashMap<String, Entry<PagedList<CircleReplyItem>>>()

    /**
     * A missing entry counts as stale. For example, an entry stored at t = 1000 is fresh through t
     * = 300999 and stale from t = 301000 on, because the comparison is strict.
     */
    private fun isFresh(entry: Entry<*>?): Boolean {
        if (entry == null) return false
        return System.currentTimeMillis() - entry.timestamp < TTL_MS
    }

    // --- Book Review ---

    var contentEditRevision: Long = 0L
        private set

    /**
     * The revision counter only grows. The local maps are left as they are; only the two shared
     * caches are reset.
     */
    fun markContentEdited() {
        contentEditRevision++
        PersonalContentCache.shared.invalidate()
        ChapterDiscussionCache.shared.invalidate()
    }

    /**
     * Empties every local map except bookReviewLists, so review list pages can still be served
     * until their TTL runs out or invalidateBookReviewLists is called.
     */
    fun clearProtectedContent() {
        PersonalContentCache.shared.invalidate()
        ChapterDiscussionCache.shared.invalidate()
        bookReviewDetails.clear()
        bookReviewReplies.clear()
        circleLists.clear()
        circleDetails.clear()
        circleReplies.clear()
    }

    /**
     * For example, article 7, sort "new", page 2 gives "review:7:new:2". Each sort order and page
     * is cached separately.
     */
    private fun bookReviewListKey(articleId: Int, sortBy: String, page: Int) =
        "review:$articleId:$sortBy:$page"

    fun getBookReviewList(articleId: Int, sortBy: String, page: Int): PagedList<BookReviewItem>? {
        val entry = bookReviewLists[bookReviewListKey(articleId, sortBy, page)]
        return if (isFresh(entry)) entry!!.data else null
    }

    fun putBookReviewList(articleId: Int, sortBy: String, page: Int, items: List<BookReviewItem>, totalPages: Int) {
        bookReviewLists[bookReviewListKey(articleId, sortBy, page)] =
            Entry(PagedList(items, totalPages), System.currentTimeMillis())
    }

    fun getBookReviewDetail(topicId: Long): BookReviewItem? {
        val entry = bookReviewDetails[topicId]
        return if (isFresh(entry)) entry!!.data else null
    }

    fun putBookReviewDetail(topicId: Long, detail: BookReviewItem) {
        bookReviewDetails[topicId] = Entry(detail, System.currentTimeMillis())
    }

    private fun bookReviewRepliesKey(topicId: Long, page: Int) = "review_replies:$topicId:$page"

    /**
     * Pages other than 1 are never stored, so they return null without any lookup.
     */
    fun getBookReviewReplies(topicId: Long, page: Int): PagedList<BookReplyItem>? {
        if (page != 1) return null
        val entry = bookReviewReplies[bookReviewRepliesKey(topicId, page)]
        return if (isFresh(entry)) entry!!.data else null
    }

    fun putBookReviewReplies(topicId: Long, page: Int, items: List<BookReplyItem>, totalPages: Int) {
        if (page != 1) return
        bookReviewReplies[bookReviewRepliesKey(topicId, page)] =
            Entry(PagedList(items, totalPages), System.currentTimeMillis())
    }

    /**
     * The trailing colon in the prefix keeps topic 1 from also matching keys for topic 12.
     */
    fun invalidateBookReviewTopic(topicId: Long) {
        bookReviewDetails.remove(topicId)
        val prefix = "review_replies:$topicId:"
        bookReviewReplies.keys.removeIf { it.startsWith(prefix, false) }
    }

    /**
     * Removes every sort order and page for the article. The trailing colon keeps article 3 from
     * also matching article 30.
     */
    fun invalidateBookReviewLists(articleId: Int) {
        val prefix = "review:$articleId:"
        bookReviewLists.keys.removeIf { it.startsWith(prefix, false) }
    }

    // --- Circle ---

    private fun circleListKey(category: String, sectionId: Int?, page: Int) =
        "circle:$category:${sectionId ?: "all"}:$page"

    /**
     * A null sectionId becomes "all" in the key, so it is cached apart from any numbered section.
     */
    fun getCircleList(category: String, sectionId: Int?, page: Int): PagedList<CircleFeedItem>? {
        val entry = circleLists[circleListKey(category, sectionId, page)]
        return if (isFresh(entry)) entry!!.data else null
    }

    fun putCircleList(category: String, sectionId: Int?, page: Int, items: List<CircleFeedItem>, totalPages: Int) {
        circleLists[circleListKey(category, sectionId, page)] =
            Entry(PagedList(items, totalPages), System.currentTimeMillis())
    }

    fun getCircleDetail(topicId: Long): CircleFeedItem? {
        val entry = circleDetails[topicId]
        return if (isFresh(entry)) entry!!.data else null
    }

    fun putCircleDetail(topicId: Long, detail: CircleFeedItem) {
        circleDetails[topicId] = Entry(detail, System.currentTimeMillis())
    }

    private fun circleRepliesKey(topicId: Long, page: Int) = "circle_replies:$topicId:$page"

    fun getCircleReplies(topicId: Long, page: Int): PagedList<CircleReplyItem>? {
        if (page != 1) return null
        val entry = circleReplies[circleRepliesKey(topicId, page)]
        return if (isFresh(entry)) entry!!.data else null
    }

    fun putCircleReplies(topicId: Long, page: Int, items: List<CircleReplyItem>, totalPages: Int) {
        if (page != 1) return
        circleReplies[circleRepliesKey(topicId, page)] =
            Entry(PagedList(items, totalPages), System.currentTimeMillis())
    }

    /**
     * Clears every category and section at once, since no finer removal exists for circle lists.
     */
    fun invalidateCircleLists() {
        circleLists.clear()
    }

    /**
     * This works the same way as invalidateBookReviewTopic. Circle list pages that show this topic
     * stay cached.
     */
    fun invalidateCircleTopic(topicId: Long) {
        circleDetails.remove(topicId)
        val prefix = "circle_replies:$topicId:"
        circleReplies.keys.removeIf { it.startsWith(prefix, false) }
    }

}
