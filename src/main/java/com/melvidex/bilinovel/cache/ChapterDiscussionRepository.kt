/*
 * Serves chapter and volume discussion data: thread pages, replies to a root comment, the volume
 * list and a chapter's comment count. Each method builds a cache key from the scope, the kind and
 * its paging arguments, and passes the network request as the load body. Each load body checks for
 * HTTP success, a body and code 200, and throws IOException otherwise. Threads and count use
 * listData, where null data is allowed; replies and volumes also treat null data as a failure.
 */
package com.melvidex.bilinovel.cache

import com.melvidex.bilinovel.NovelRead.ChapterCommentListData
import com.melvidex.bilinovel.NovelRead.ChapterCommentListResponse
import com.melvidex.bilinovel.NovelRead.ChapterCommentVolume
import com.melvidex.bilinovel.NovelRead.ChapterRepliesData
import com.melvidex.bilinovel.http.Service.BookApiService
import retrofit2.Response
import java.io.IOException

/**
 * 章末 / 分卷讨论的数据仓库：每个请求按 [ChapterDiscussionCache.Key] 经 [cache] 加载，
 * 加载体通过 [api] 拉网。
 *
 * 使用方握有 [ChapterDiscussionCache.Scope]（`uid + book + chapter`，可选分卷）。
 */
class ChapterDiscussionRepository(
    private val api: BookApiService,
    private val cache: ChapterDiscussionCache = ChapterDiscussionCache.shared,
) {

    // -- thread / list（THREADS） -----------------------------------------------------------

    /** 拉一页顶层评论；有分卷时走分卷接口。data 为空时返回空列表。 */
    suspend fun threads(
        scope: ChapterDiscussionCache.Scope,
        page: Int,
        size: Int,
        sort: String,
    ): ChapterCommentListData = cache.load(
        ChapterDiscussionCache.Key(
            scope, ChapterDiscussionCache.Kind.THREADS,
            sort, page, size,
        ),
    ) {
        // A non-null scope.volume selects the volume endpoint, and scope.chapter is then not sent.
        val res = if (scope.volume != null) {
            api.getVolumeThreads(scope.book, scope.volume, page, size, sort)
        } else {
            api.getChapterCommentThreads(scope.book, scope.chapter, page, size, sort)
        }
        // listData gives null only when code is 200 but data is null, so the result is an empty
        // page echoing the requested page, size and sort with total 0.
        listData(res) ?: ChapterCommentListData(emptyList(), 0, page, size, 0, sort)
    }

    // -- replies（REPLIES） -----------------------------------------------------------------

    /** 拉某 root 评论从 offset 起的回复；有分卷时走分卷接口。 */
    suspend fun replies(
        scope: ChapterDiscussionCache.Scope,
        root: Long,
        offset: Int,
    ): ChapterRepliesData {
        return cache.load(
            ChapterDiscussionCache.Key(
                scope, ChapterDiscussionCache.Kind.REPLIES, rootCid = root, offset = offset,
            ),
        ) {
            val res = if (scope.volume != null) {
                api.getVolumeReplies(scope.book, scope.volume, root, offset)
            } else {
                api.getChapterCommentReplies(scope.book, scope.chapter, root, offset)
            }
            val body = res.body()
            // Unlike threads, null data counts as a failure here. When Retrofit reports a non-2xx
            // status, body() is null, so the fixed fallback message is used.
            if (res.isSuccessful && body != null && body.code == 200 && body.data != null) body.data
            else throw IOException(body?.message ?: "回复加载失败，请重试")
        }
    }

    // -- volumes（VOLUMES） -----------------------------------------------------------------

    /** 分卷列表。 */
    suspend fun volumes(uid: Long, book: Int): List<ChapterCommentVolume> = cache.load(
        ChapterDiscussionCache.Key(ChapterDiscussionCache.Scope(uid, book), ChapterDiscussionCache.Kind.VOLUMES),
    ) {
        // The request does not use uid; uid only separates cache entries per user.
        val res = api.getCommentVolumes(book)
        val body = res.body()
        if (res.isSuccessful && body != null && body.code == 200 && body.data != null) body.data
        else throw IOException(body?.message ?: "分卷加载失败")
    }

    /** 判：某页顶层评论（THREADS）的缓存是否新鲜。 */
    fun isFresh(
        scope: ChapterDiscussionCache.Scope, sort: String, size: Int = 10,
    ): Boolean = cache.isFresh(
        ChapterDiscussionCache.Key(scope, ChapterDiscussionCache.Kind.THREADS, sort, size = size),
    )

    // -- count（COUNT） ---------------------------------------------------------------------

    /** 章评论总数：只拉一条记录取 total；data 为空时为 0。 */
    suspend fun count(uid: Long, book: Int, chapter: Int): Int {
        // The key carries no sort, page or size, so one count is cached per uid, book and chapter.
        val key = ChapterDiscussionCache.Key(ChapterDiscussionCache.Scope(uid, book, chapter), ChapterDiscussionCache.Kind.COUNT)
        return cache.load(key) {
            // Page 1 with size 1 keeps the response small; only total is read, e.g. total 37
            // returns 37.
            val res = api.getChapterCommentList(book, chapter, 1, 1)
            listData(res)?.total ?: 0
        }
    }

    // -- helpers ---------------------------------------------------------------------------

    /** 响应成功且 code 为 200 时取 data，否则抛 [IOException]。 */
    private fun listData(res: Response<ChapterCommentListResponse>): ChapterCommentListData? {
        val body = res.body()
        if (res.isSuccessful && body != null && body.code == 200) {
            return body.data
        }
        // Non-2xx responses and codes other than 200 both end here, with the server message if the
        // body has one.
        throw IOException(body?.message ?: "章评加载失败，请重试")
    }
}
