/*
 * Loads the signed-in user's own chapter comments, circle posts, book reviews and the replies to
 * each, one page at a time, through PersonalContentCache. Each public method hands the cache the
 * uid, a Kind, the page, the size and the countOnly flag, plus a loader lambda. The lambda
 * receives refresh and ignoreCache from the cache and forwards them to the matching BookApiService
 * call. It then unwraps the response with data() and maps the result into
 * PersonalContentCache.Page. Any IOException that data() throws leaves through the loader lambda.
 */
package com.melvidex.bilinovel.cache

import com.melvidex.bilinovel.MainFragmentPager.CircleFeedData
import com.melvidex.bilinovel.MainFragmentPager.CircleRepliesData
import com.melvidex.bilinovel.http.Service.BookApiService

import retrofit2.Response

import java.io.IOException

class PersonalContentRepository(
    private val api: BookApiService,
    private val cache: PersonalContentCache = PersonalContentCache.shared
) {
    /**
     * One endpoint serves both cases, with replies passed through to it. The flag also chooses the
     * cache kind, CHAPTER_REPLY when true and CHAPTER when false, so the two lists are loaded
     * under separate kinds.
     */
    suspend fun chapters(uid: Long, replies: Boolean, page: Int, size: Int = 30, countOnly: Boolean = false) =
        cache.load(uid, if (replies) PersonalContentCache.Kind.CHAPTER_REPLY else PersonalContentCache.Kind.CHAPTER, page, size, countOnly = countOnly) { refresh, ignoreCache ->
            data(api.getMyChapterComments(replies, page, size, refresh, ignoreCache), { it.code }, { it.message }, { it.data }).let {
                PersonalContentCache.Page(it.list, it.total, it.pageNum, it.pageSize, it.pages)
            }
        }

    suspend fun postReplies(uid: Long, page: Int, size: Int, countOnly: Boolean = false) =
        cache.load(uid, PersonalContentCache.Kind.POST_REPLY, page, size, countOnly = countOnly) { refresh, ignoreCache ->
            data(api.getMyCircleReplyList(page, size, refresh, ignoreCache), { it.code }, { it.message }, { it.data as CircleRepliesData }).let {
                PersonalContentCache.Page(it.list, it.total, it.pageNum, it.pageSize, it.pages)
            }
        }

    suspend fun posts(uid: Long, page: Int, size: Int, countOnly: Boolean = false) =
        cache.load(uid, PersonalContentCache.Kind.POST, page, size, countOnly = countOnly) { refresh, ignoreCache ->
            data(api.getMyCirclePostList(page, size, refresh, ignoreCache), { it.code }, { it.message }, { it.data as CircleFeedData }).let {
                // Only this loader replaces a null list, here with an empty list; every other
                // loader passes its list on unchanged.
                PersonalContentCache.Page(it.list ?: emptyList(), it.total, it.pageNum, it.pageSize, it.pages)
            }
        }

    suspend fun reviewReplies(uid: Long, page: Int, size: Int, countOnly: Boolean = false) =
        cache.load(uid, PersonalContentCache.Kind.REVIEW_REPLY, page, size, countOnly = countOnly) { refresh, ignoreCache ->
            data(api.getMyBookReviewReplyList(page, size, refresh, ignoreCache), { it.code }, { it.message }, { it.data }).let {
                PersonalContentCache.Page(it.list, it.total, it.pageNum, it.pageSize, it.pages)
            }
        }

    /**
     * The cache receives sort exactly as given, null included, while the API call receives "time"
     * whenever sort is null.
     */
    suspend fun reviews(uid: Long, page: Int, size: Int, sort: String?, countOnly: Boolean = false) =
        cache.load(uid, PersonalContentCache.Kind.REVIEW, page, size, sort, countOnly) { refresh, ignoreCache ->
            data(api.getMyBookReviewList(page, size, sort ?: "time", refresh, ignoreCache), { it.code }, { it.message }, { it.data }).let {
                PersonalContentCache.Page(it.list, it.total, it.pageNum, it.pageSize, it.pages)
            }
        }

    // Unwraps the response body, failing on an unsuccessful HTTP call, a non-200 code or missing data
    private fun <T : Any, R> data(response: Response<T>, code: (T) -> Int, message: (T) -> String?, data: (T) -> R?) = response.body().let {
        // Both a failed HTTP status and a null body end in the same generic message; only a
        // non-200 code in the body can carry the server's own message.
        if (!response.isSuccessful || it == null) throw IOException("加载失败，请稍后重试")
        if (code(it) != 200) throw IOException(message(it) ?: "加载失败，请稍后重试")
        (data(it) ?: throw IOException("数据为空，请稍后重试")) as R
    }
}
