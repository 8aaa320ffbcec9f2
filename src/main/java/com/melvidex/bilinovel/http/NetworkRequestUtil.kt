/*
 * Wraps the app's HTTP calls in callback-style methods that each launch a coroutine on the
 * supplied scope and report through onSuccess/onError. Most calls share one decision chain: a
 * non-2xx HTTP status becomes a "请求失败" error, a body whose code is not 200 goes through
 * handleBusinessError, a 200 body with null data becomes "数据为空", and thrown exceptions pass
 * through dispatchError, which drops coroutine cancellations. Browse data (rankings, library
 * pages, carousel, tags) is looked up in a process-wide memory cache, then a disk cache, then the
 * network. Reads that go through readResult are discarded when the stored login token changes
 * while they run. The instance also follows process foreground state, and several user actions
 * return without any callback while the app is in the background.
 */
package com.melvidex.bilinovel.http

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.melvidex.bilinovel.Bookshelf.BookshelfRepository
import com.melvidex.bilinovel.Bookshelf.Entity.AddBookcaseRequest
import com.melvidex.bilinovel.Bookshelf.Entity.CheckBookcaseRequest
import com.melvidex.bilinovel.Bookshelf.Entity.DeleteBookcaseRequest
import com.melvidex.bilinovel.Bookshelf.Entity.UpdateClassRequest
import com.melvidex.bilinovel.Bookshelf.Entity.UpdateProgressRequest
import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.MainFragmentPager.Entity.CarouselItem
import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity
import com.melvidex.bilinovel.NovelInfo.RatingRequest
import com.melvidex.bilinovel.NovelRead.Entity.TextRequestEntity
import com.melvidex.bilinovel.User.Entity.UserEntity
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterEntity
import com.melvidex.bilinovel.ads.AdsGate
import com.melvidex.bilinovel.cache.BrowsePageCache
import com.melvidex.bilinovel.cache.BrowsePageDiskCache
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BaseResponse
import com.melvidex.bilinovel.http.Service.GetNovelListRequest
import com.melvidex.bilinovel.http.Service.GetNovelRequest
import com.melvidex.bilinovel.http.Service.RankingRequest
import com.melvidex.bilinovel.http.Service.UserDetailRequest
import com.melvidex.bilinovel.http.Service.UserProfileUpdateRequest
import com.melvidex.bilinovel.http.Service.login
import com.melvidex.bilinovel.http.Service.updateUserProfile
import com.melvidex.bilinovel.novelcache.ReadApiError
import com.melvidex.bilinovel.novelcache.ReaderCacheRepository
import com.melvidex.bilinovel.utlis.TokenUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.Response

import java.io.File
import java.lang.reflect.Type
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.math.round

/**
 * One instance is bound to a coroutine scope and a Context, and it also observes the process
 * lifecycle. Caches, the debounce timestamp and the cached user info live in the companion object,
 * so every instance shares them.
 */
class NetworkRequestUtil(
    private val lifecycleScope: CoroutineScope,
    private val context: Context
) : DefaultLifecycleObserver {
    /**
     * Only the process lifecycle callbacks below change this flag. The calls that check it do so
     * once, when their coroutine starts, and then return without calling onSuccess or onError.
     */
    internal var isAppInForeground = true

    /**
     * Adding the observer catches it up to the lifecycle's current state, so onStart runs at once
     * if the process is already started.
     */
    init {
        // If the scope's context has no Job, no completion handler is registered below and the
        // observer is never removed.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // The observer is removed on the main thread once the owning scope completes.
        lifecycleScope.coroutineContext[Job]?.invokeOnCompletion {
            // The completion handler may run on any thread, so the removal is posted to the main
            // looper, where lifecycle observers are managed.
            Handler(Looper.getMainLooper()).post {
                ProcessLifecycleOwner.get().lifecycle.removeObserver(this@NetworkRequestUtil)
            }
        }
    }

    /** 登录失效时清理登录态，带去抖，避免短时间内重复清理 */
    private fun createBusinessError(code: Int?, message: String?): Throwable {
        // The upgrade-required code takes a separate branch that never clears the login state, and
        // a blank server message falls back to the fixed text.
        return if (code == ClientUpgradeRequiredException.CODE) {
            ClientUpgradeRequiredException(
                message?.takeIf { it.isNotBlank() } ?: "当前客户端不兼容，请升级至官方最新版本"
            )
        } else {
            // The login state is cleared at most once per CLEAR_LOGIN_DEBOUNCE_MS across all
            // instances. For example, a clear at t=1000 blocks a second one at t=4000, but one at
            // t=6000 runs. The error is built and returned whether or not a clear happened.
            if (TokenUtils.shouldClearLoginState(code)) {
                val now = System.currentTimeMillis()
                if (now - lastClearLoginAtMs >= CLEAR_LOGIN_DEBOUNCE_MS) {
                    lastClearLoginAtMs = now
                    TokenUtils.clearLoginState(context)
                }
            }
            Throwable(TokenUtils.authFailureMessage(code, message))
        }
    }

    /**
     * Callers hand over the raw code and message from a non-200 body. The resulting Throwable, or
     * ClientUpgradeRequiredException, always goes to onError.
     */
    internal fun handleBusinessError(
        code: Int?,
        message: String?,
        onError: (Throwable) -> Unit
    ) {
        onError(createBusinessError(code, message))
    }

    /**
     * Unlike createBusinessError, this path has no debounce and never calls onError. The caller's
     * onUnauthorized always runs, even when the code does not require clearing.
     */
    internal fun handleUnauthorized(code: Int?, onUnauthorized: () -> Unit) {
        if (TokenUtils.shouldClearLoginState(code)) {
            TokenUtils.clearLoginState(context)
        }
        onUnauthorized()
    }

    /** 统一派发请求错误：取消静默丢弃，其余错误原样交给调用方。 */
    internal fun dispatchError(error: Throwable, onError: (Throwable) -> Unit) {
        // Catch blocks wrap any Exception, and a cancelled coroutine also throws one, so without
        // this check a screen closing mid-request would surface as an error.
        if (isCancellation(error)) return
        onError(error)
    }

    /** 当前登录 token，作为浏览缓存的会话隔离维度。 */
    internal fun getBrowseSession(): String? =
        context.getSharedPreferences("user", Context.MODE_PRIVATE)
            .getString("token", null)

    /**
     * Entries older than USER_INFO_CACHE_TTL_MS (10 × 60 × 1000 = 600000 ms) are dropped on read.
     * An entry cached at t=0 is still returned at t=600000 and cleared at t=600001.
     */
    private fun getCachedUserInfo(): UserEntity? = synchronized(memoryCacheLock) {
        val cached = userInfoMemoryCache ?: return@synchronized null
        if (System.currentTimeMillis() - cached.cachedAtMs > USER_INFO_CACHE_TTL_MS) {
            userInfoMemoryCache = null
            return@synchronized null
        }
        cached.user
    }

    /**
     * Stamps the entry with the current time, which resets the TTL window. The same lock guards
     * reads and clearBrowseCache.
     */
    internal fun putCachedUserInfo(user: UserEntity) = synchronized(memoryCacheLock) {
        userInfoMemoryCache = CachedUserInfo(user, System.currentTimeMillis())
    }

    /**
     * A generic form of the shared response chain: the request object is passed to apiCall
     * unchanged, and only non-null data of a 200 body reaches onSuccess.
     */
    internal suspend fun <T> makeRequest(
        request: Any,
        apiCall: suspend (Any) -> Response<BaseResponse<T>>,
        onSuccess: (T) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        try {
            val response = apiCall(request)
            if (response.isSuccessful) {
                val body = response.body()
                if (body != null && body.code == 200) {
                    val data = body.data
                    if (data != null) {
                        onSuccess(data)
                    } else {
                        onError(Throwable("数据为空"))
                    }
                } else {
                    handleBusinessError(body?.code, body?.message, onError)
                }
            } else {
                onError(Throwable("请求失败: ${response.message()}"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            dispatchError(e, onError)
        }
    }

    /**
     * Produces 32 lowercase hex characters from the 16 digest bytes. Masking with 0xff turns a
     * negative byte such as -1 into 255 ("ff"), and padStart keeps 10 as "0a" rather than "a".
     */
    internal fun md5(input: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(input.toByteArray(Charsets.UTF_8))
        val builder = StringBuilder(digest.size * 2)
        for (b in digest) {
            builder.append((b.toInt() and 0xff).toString(16).padStart(2, '0'))
        }
        return builder.toString()
    }


    /**
     * This ranking load bypasses the browse caches and always hits the network, unlike
     * loadRankingBooks.
     */
    fun loadWeekHotBooks(
        page: Int = 1,
        limit: Int = 12,
        type: Int = 0,
        onSuccess: (List<BookItem>) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        lifecycleScope.launch {
            val request = RankingRequest(page, limit, type)
            try {
                val response = RetrofitClient.instance.getRanking(request)
                if (response.isSuccessful) {
                    val baseResponse = response.body()
                    if (baseResponse != null && baseResponse.code == 200) {
                        baseResponse.data?.let { items ->
                            onSuccess(items.map { item ->
                                toListBook(item)
                            })
                        } ?: onError(Throwable("数据为空"))
                    } else {
                        handleBusinessError(baseResponse?.code, baseResponse?.message, onError)
                    }
                } else {
                    onError(Throwable("请求失败: ${response.message()}"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dispatchError(e, onError)
            }
        }
    }


    /**
     * The board type is fixed at 2 and only sort varies. forceRefresh behaves as in loadBoard.
     */
    fun loadNewBookRanking(
        page: Int = 1,
        limit: Int = 12,
        sort: String = "latest",
        forceRefresh: Boolean = false,
        onSuccess: (List<BookItem>) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        // sort is passed by name because the positional slot after type is period.
        val request = RankingRequest(page, limit, 2, sort = sort)
        loadBoard(request, forceRefresh, onSuccess, onError)
    }

    /**
     * 加载指定榜单
     * @param page 页码
     * @param limit 每页数量
     * @param type 榜单类型
     * @param period 榜单周期
     */
    fun loadRankingBooks(
        page: Int = 1,
        limit: Int = 12,
        type: Int = 0,
        period: String? = null,
        forceRefresh: Boolean = false,
        onSuccess: (List<BookItem>) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        // type and period, together with page and limit, form the cache key, so each distinct
        // combination is cached separately.
        val request = RankingRequest(page, limit, type, period)
        loadBoard(request, forceRefresh, onSuccess, onError)
    }

    /** 第一页强制刷新时，同时失效同一榜单的全部缓存页。 */
    private fun loadBoard(
        board: RankingRequest,
        forceRefresh: Boolean,
        onSuccess: (List<BookItem>) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        // The predicate matches every cached key that differs from this board only in page.
        // Because board.page is 1 here, board equals its own page-1 copy. For example, pages 2 and
        // 3 of the same type and period are evicted, but other boards stay.
        if (forceRefresh && board.page == 1) {
            rankingCache.invalidate(getBrowseSession()) { it.copy(page = 1) == board }
        }
        // groupKey is the page-1 form, so every page of one board builds its disk key with the
        // same group. The disk group is cleared only when a forced refresh starts from page 1.
        loadBrowseResult(
            cache = rankingCache,
            key = board,
            forceRefresh = forceRefresh,
            request = { loadBoardRanking(board) },
            map = { items -> items.map { item -> toListBook(item) } },
            onSuccess = onSuccess,
            onError = onError,
            bucket = BrowsePageDiskCache.Bucket.RANKING,
            valueType = bookListType,
            groupKey = board.copy(page = 1),
            invalidateDiskGroup = board.page == 1,
        )
    }

    /**
     * Library pages are never force-refreshed, so a cached page is reused until it expires or
     * clearBrowseCache runs. page and limit travel both inside the request body and as separate
     * call arguments.
     */
    fun loadLibraryPage(
        request: GetNovelListRequest,
        onSuccess: (List<BookItem>) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        loadBrowseResult(
            cache = filterCache,
            key = request,
            forceRefresh = false,
            request = { RetrofitClient.instance.getNovelList(request, request.page, request.limit) },
            map = { items -> items.map { item -> toListBook(item) } },
            onSuccess = onSuccess,
            onError = onError,
            bucket = BrowsePageDiskCache.Bucket.FILTER,
            valueType = bookListType,
        )
    }

    /**
     * The key is Unit, so there is a single carousel entry per session. With the default groupKey
     * and invalidateDiskGroup, a forced refresh clears its disk group before writing.
     */
    fun loadCarousel(
        forceRefresh: Boolean = false,
        onSuccess: (List<CarouselItem>) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        loadBrowseResult(
            cache = carouselCache,
            key = Unit,
            forceRefresh = forceRefresh,
            request = { RetrofitClient.instance.getCarousel() },
            map = { it },
            onSuccess = onSuccess,
            onError = onError,
            bucket = BrowsePageDiskCache.Bucket.CAROUSEL,
            valueType = carouselListType,
        )
    }

    /**
     * The tag list is never force-refreshed. It is served from the memory or disk cache until
     * those expire or are cleared.
     */
    fun getArticleTags(
        onSuccess: (List<String>) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        loadBrowseResult(
            cache = tagCache,
            key = Unit,
            forceRefresh = false,
            request = { articleTags() },
            map = { it },
            onSuccess = onSuccess,
            onError = onError,
            bucket = BrowsePageDiskCache.Bucket.TAGS,
            valueType = stringListType,
        )
    }

    /**
     * 先查内存缓存；未命中时在协程中读取磁盘缓存或请求网络，并回写缓存。
     */
    private fun <K, D, V : Any> loadBrowseResult(
        cache: BrowsePageCache<K, V>,
        key: K,
        forceRefresh: Boolean,
        request: suspend () -> Response<BaseResponse<D>>,
        map: (D) -> V,
        onSuccess: (V) -> Unit,
        onError: (Throwable) -> Unit,
        bucket: BrowsePageDiskCache.Bucket,
        valueType: Type,
        groupKey: K = key,
        invalidateDiskGroup: Boolean = true,
    ) {
        // A null session (logged out) is still a valid cache dimension, so logged-in and
        // logged-out results are kept apart.
        val session = getBrowseSession()
        if (!forceRefresh) {
            // On a memory hit, onSuccess runs synchronously on the caller's thread and no
            // coroutine is launched, so callers must be ready for the callback before this method
            // returns.
            cache.get(session, key)?.let {
                onSuccess(it)
                return
            }
        }
        // The write handle is taken before launching, using the session read at call time. Both
        // the disk-hit path and the network path store through it.
        val write = cache.beginWrite(session, key)
        lifecycleScope.launch {
            try {
                val disk = browseDisk(context)
                // groupKey goes into the disk key so that invalidateGroup can find all pages of
                // one group.
                val diskKey = buildBrowseDiskKey(bucket, session, key, groupKey)
                if (!forceRefresh) {
                    // A forced refresh skips this read, so it always ends in a network request.
                    val hit = disk.read<V>(diskKey, valueType)
                    if (hit != null) {
                        val cached: V = hit.value
                        // The memory entry gets only the disk entry's remaining lifetime. For
                        // example, expiresAt 10000 read at 7000 gives 3000 ms, so memory never
                        // outlives the disk copy.
                        write(cached, hit.expiresAt - System.currentTimeMillis())
                        onSuccess(cached)
                        return@launch
                    }
                }
                val response = request()
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.code == 200) {
                        body.data?.let {
                            // map turns the raw response data into the cached value type, for
                            // example NovelResponseEntity items into BookItems.
                            val result = map(it)
                            write(result)
                            // The group is cleared before this page is written, so the fresh entry
                            // survives the invalidation.
                            if (forceRefresh && invalidateDiskGroup) {
                                disk.invalidateGroup(diskKey)
                            }
                            // The value is serialised with valueType, the same Type the disk read
                            // uses, so reads restore the full generic list.
                            disk.write(disk.beginWrite(diskKey), result)
                            onSuccess(result)
                        } ?: onError(Throwable("数据为空"))
                    } else {
                        handleBusinessError(body?.code, body?.message, onError)
                    }
                } else {
                    onError(Throwable("请求失败: ${response.message()}"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dispatchError(e, onError)
            }
        }
    }

    fun getChapter(
        articleId: Int = -1,
        forceRefresh: Boolean = false,
        onStateChange: () -> Unit = {},
        onSuccess: (List<ChapterEntity>, String) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // IDs of zero or below fail at once, without launching a coroutine. The default of -1
        // therefore always reaches onError.
        if (articleId <= 0) {
            onError(Throwable("无效作品ID"))
            return
        }
        lifecycleScope.launch {
            readResult(
                request = { chapterCatalog(articleId, forceRefresh) },
                success = { catalog ->
                    if (catalog == null) {
                        // A null catalog calls only onStateChange, with no data and no error.
                        onStateChange()
                    } else {
                        onSuccess(catalog.volumes, catalog.name)
                    }
                },
                error = onError,
            )
        }
    }


    /**
     * 加载小说列表
     * @param searchKey 搜索关键词
     * @param tagName 标签
     * @param tagNames 标签列表
     * @param page 页码
     * @param limit 每页数量
     * @param allowEmpty 数据为空时返回空列表而不是报错
     */
    fun getNovelList(
        searchKey: String = "",
        tagName: String = "",
        tagNames: List<String> = emptyList(),
        filterFullFlag: Int? = null,
        filterAnime: Int? = null,
        filterRGroup: Int? = null,
        minRating: Double? = null,
        maxRating: Double? = null,
        minWords: Int? = null,
        maxWords: Int? = null,
        sortBy: String? = null,
        tagMatchMode: String? = null,
        page: Int = 1,
        limit: Int = 99999,
        authorId: Int = 0,
        translatorId: Int = 0,
        translatorName: String = "",
        illustratorName: String = "",
        recordKeyword: Boolean? = null,
        allowEmpty: Boolean = false,
        proofreaderId: Int = 0,
        onSuccess: (MutableList<BookItem>) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        // The default limit of 99999 asks for an effectively unpaged list. Nothing here is cached.
        lifecycleScope.launch {
            // Arguments are positional, so their order must match GetNovelListRequest's
            // constructor. It differs from this method's parameter order; for example, sortBy and
            // tagMatchMode come after illustratorName here.
            val request = GetNovelListRequest(
                page,
                limit,
                searchKey,
                tagName,
                tagNames,
                filterFullFlag,
                filterAnime,
                filterRGroup,
                minRating,
                maxRating,
                minWords,
                maxWords,
                authorId,
                translatorId,
                translatorName,
                illustratorName,
                sortBy,
                tagMatchMode,
                recordKeyword,
                proofreaderId
            )


            try {
                val httpResponse = RetrofitClient.instance.getNovelList(request, page, limit)
                if (httpResponse.isSuccessful) {
                    val response = httpResponse.body()
                    if (response != null && response.code == 200) {
                        // The elvis branch runs only when data is null, because onSuccess returns
                        // Unit. allowEmpty then picks an empty list instead of an error.
                        response.data?.let { items ->
                            onSuccess(items.map { item ->
                                toListBook(item)

                            }.toMutableList())
                        } ?: if (allowEmpty) onSuccess(mutableListOf()) else onError(Throwable("数据为空"))
                    } else {
                        handleBusinessError(response?.code, response?.message, onError)
                    }
                } else {
                    onError(Throwable("请求失败: ${httpResponse.message()}"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dispatchError(e, onError)
            }
        }
    }


    /**
     * Builds the full detail form, including notice, egg count, the five rating buckets and the
     * translator credit. toListBook leaves these empty.
     */
    internal fun toDetailBook(data: NovelResponseEntity): BookItem {
        // rateSum/rateNum is rounded to one decimal through round on ×10. For example, 10 over 3
        // gives 33.33 → 33 → 3.3. kotlin.math.round sends ties to even, so 22.5 becomes 22, giving
        // 2.2.
        val rating = if (data.rateNum > 0) {
            round(data.rateSum.toDouble() * 10 / data.rateNum) / 10
        } else {
            0.0
        }
        // The displayed translator prefers translatorCredit and falls back to translator, then to
        // an empty string, trimmed.
        val translator = (data.translatorCredit ?: data.translator ?: "").trim()
        // 已关联译者 ID 时，不再用 translator 字段补充署名
        val creditSource = data.translatorCredit ?: if (data.translatorId > 0) null else data.translator
        // With translatorCredit null, translatorId 7 and translator "X", the credit is "" while
        // the translator shown is "X". With translatorId 0, the credit becomes "X".
        val translatorCredit = (creditSource ?: "").trim()
        // BookItem takes its values in constructor order, so this list must stay in step with that
        // constructor. An empty keywords string splits into a one-element list holding an empty
        // string.
        return BookItem(
            data.articleId, data.cover, data.articleName, data.author, translator, data.intro, data.notice, rating,
            data.keywords.split(" ").toMutableList(), data.allVote, data.dayVote, data.monthVote, data.lastVote,
            data.anime, data.authorId, data.translatorId, data.goodNum, data.allFlower, data.allVisit,
            data.weekVisit, data.weekVote, data.hot, data.illustrator, data.rateNum, data.lastVolume ?: "",
            data.lastUpdates, data.words, data.rGroup ?: 0, data.fullFlag, data.allEgg,
            listOf(data.rate1, data.rate2, data.rate3, data.rate4, data.rate5), data.proofreaderId,
            data.proofreaderName ?: "", data.lastChapter, data.lastChapterVolume, translatorCredit
        )
    }

    /**
     * Used by list screens. Notice is "", the egg count is 0, rating buckets are empty and the
     * translator credit is "", and the raw translator field is used unchanged.
     */
    internal fun toListBook(item: NovelResponseEntity): BookItem {
        val rating = if (item.rateNum > 0) {
            String.format(Locale.ROOT, "%.1f", item.rateSum.toDouble() / item.rateNum).toDouble()
        } else {
            0.0
        }
        return BookItem(
            item.articleId, item.cover, item.articleName, item.author, item.translator, item.intro, "", rating,
            item.keywords.split(" ").toMutableList(), item.allVote, item.dayVote, item.monthVote, item.lastVote,
            item.anime, item.authorId, item.translatorId, item.goodNum, item.allFlower, item.allVisit,
            item.weekVisit, item.weekVote, item.hot, item.illustrator, item.rateNum, item.lastVolume ?: "",
            item.lastUpdates, item.words, item.rGroup ?: 0, item.fullFlag, 0, emptyList(), item.proofreaderId,
            item.proofreaderName ?: "", item.lastChapter, item.lastChapterVolume, ""
        )
    }

    /** 执行读取请求；请求期间登录状态发生变化时丢弃结果。 */
    internal suspend fun <T> readResult(
        request: suspend () -> T,
        success: (T) -> Unit,
        error: (Throwable) -> Unit,
    ) {
        // The token is read from the same "user" preferences that getBrowseSession uses. It is
        // sampled before the request and compared after it.
        val sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE)
        val token = sharedPreferences.getString("token", null)
        // ReadApiError is caught before the general Exception, so read-API codes get their own
        // handling. Every failure path returns without calling success.
        val result = try {
            request()
        } catch (e: ReadApiError) {
            // On 401, a token that changed during the request means the failure belongs to the
            // previous session, so login state is left alone and a retry error is reported
            // instead.
            if (e.code == 401) {
                if (token != sharedPreferences.getString("token", null)) {
                    error(IllegalStateException("登录状态已改变，请重试"))
                    return
                }
                // The login state is cleared only if there was a token to clear. A logged-out 401
                // just reports the error.
                if (!token.isNullOrEmpty()) {
                    TokenUtils.clearLoginState(context)
                }
                error(e)
            } else {
                // Non-401 read codes follow the common business-error path, including the
                // upgrade-required check and the debounced clear.
                handleBusinessError(e.code, e.message, error)
            }
            return
        } catch (e: Exception) {
            dispatchError(e, error)
            return
        }
        // A successful result is delivered only if the token is unchanged. Otherwise it is
        // replaced by the retry error, so data fetched under one account never reaches another.
        if (token == sharedPreferences.getString("token", null)) {
            success(result)
        } else {
            error(IllegalStateException("登录状态已改变，请重试"))
        }
    }

    /**
     * An invalid ID fails at once. onCacheRead may fire before the final onSuccess or onUnchanged
     * with locally cached data.
     */
    fun getNovelInfo(
        articleId: Int = -1,
        countVisit: Boolean = false,
        onCacheRead: ((BookItem) -> Unit)? = null,
        onUnchanged: ((BookItem) -> Unit)? = null,
        onSuccess: (BookItem) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        if (articleId <= 0) {
            onError(Throwable("无效作品ID"))
            return
        }
        lifecycleScope.launch {
            // 采样当前 token，缓存回调前确认登录状态未变。
            val sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE)
            val token = sharedPreferences.getString("token", null)
            // readCache.book calls the callback with any cached copy, then finishes with the book
            // that readResult checks against the token.
            readResult<ReaderCacheRepository.Book>(
                request = {
                    readCache.book(articleId, countVisit) { cached ->
                        // The cache callback comes from the IO thread; the display runs on main.
                        withContext(Dispatchers.Main.immediate) {
                            // The callback also rechecks the token, so a cached copy from a
                            // previous login is not shown.
                            if (cached != null && onCacheRead != null && token == sharedPreferences.getString("token", null)) {
                                onCacheRead(toDetailBook(cached))
                            }
                        }
                    }
                },
                success = { book ->
                    (if (book.unchanged && onUnchanged != null) onUnchanged else onSuccess)(toDetailBook(book.data))
                },
                error = onError)
        }
    }

    /**
     * Without forceRefresh, a cached user younger than ten minutes is returned synchronously and
     * no request is made.
     */
    fun getUserInfo(
        forceRefresh: Boolean = false,
        onSuccess: (UserEntity) -> Unit,
        onError: (Throwable) -> Unit,
        onUnauthorized: () -> Unit = {}
    ) {
        // 优先使用内存缓存的用户信息
        if (!forceRefresh) {
            // getCachedUserInfo also drops the entry when it has expired, so a miss here falls
            // through to the network.
            val cached = getCachedUserInfo()
            if (cached != null) {
                onSuccess(cached)
                return
            }
        }

        lifecycleScope.launch {
            try {
                val response = RetrofitClient.userService.getuserInfo()
                if (response.isSuccessful) {
                    response.body().let {
                        if (it != null && it.code == 200) {
                            // The fresh user is cached and the VIP state is pushed to AdsGate
                            // before onSuccess, so anything it triggers sees both updated.
                            it.data?.let { userInfoData ->
                                putCachedUserInfo(userInfoData)
                                // 拉取用户信息后同步会员状态到广告门控。
                                AdsGate.updateVip(context.applicationContext, userInfoData.isvip, userInfoData.viplevel)
                                onSuccess(userInfoData)
                            } ?: onError(Throwable("数据为空"))
                        } else if (it?.code == TokenUtils.CODE_TOKEN_INVALID) {
                            // An invalid token goes to onUnauthorized rather than onError. Other
                            // non-200 codes still reach onError through handleBusinessError.
                            handleUnauthorized(it?.code, onUnauthorized)
                        } else {
                            handleBusinessError(it?.code, it?.message, onError)
                        }
                    }
                } else {
                    onError(Throwable("请求失败: ${response.message()}"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dispatchError(e, onError)
            }
        }
    }

    /**
     * 获取用户详情
     * @param uid 用户 ID
     * @param onSuccess 成功回调，返回用户详细信息
     * @param onError 错误回调
     */
    fun getUserDetail(
        uid: Long,
        onSuccess: (UserEntity) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // No cache is used. The foreground check below means a background call produces no
        // callback at all.
        lifecycleScope.launch {
            // The flag is read once, when the coroutine starts. A stop after this point does not
            // cancel the request.
            if (!isAppInForeground) return@launch
            try {
                val response = RetrofitClient.userService.getUserDetail(UserDetailRequest(uid))
                if (response.isSuccessful) {
                    response.body().let {
                        if (it != null && it.code == 200) {
                            it.data?.let { userDetail ->
                                onSuccess(userDetail)
                            } ?: onError(Throwable("数据为空"))
                        } else {
                            handleBusinessError(it?.code, it?.message, onError)
                        }
                    }
                } else {
                    onError(Throwable("请求失败: ${response.message()}"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dispatchError(e, onError)
            }
        }
    }

    /**
     * chapter and page fields are optional so the book can be added without progress. The server
     * message is used when present, with a fixed fallback.
     */
    fun addBookcase(
        articleid: Int,
        articlename: String,
        classid: Int = 0,
        chapterid: Int? = null,
        chaptername: String? = null,
        chapterorder: Int? = null,
        pageid: Int? = null,
        onSuccess: (String) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        lifecycleScope.launch {
            if (!isAppInForeground) return@launch
            try {
                val request =
                    AddBookcaseRequest(articleid, articlename, classid, chapterid, chaptername, chapterorder, pageid)
                // A new BookshelfRepository is built for each call from the stored Context.
                val response = BookshelfRepository(context).add(request)
                if (response.isSuccessful) {
                    response.body().let {
                        if (it != null && it.code == 200) {
                            onSuccess(it.message ?: "添加成功")
                        } else {
                            handleBusinessError(it?.code, it?.message, onError)
                        }
                    }
                } else {
                    onError(Throwable("请求失败: ${response.message()}"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dispatchError(e, onError)
            }
        }
    }


    /**
     * 删除书架中的小说
     * @param caseid 书架项ID
     */
    fun deleteBookcase(
        caseid: Int,
        onSuccess: (String) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        // Same chain as addBookcase, through BookshelfRepository.remove. Background calls return
        // silently.
        lifecycleScope.launch {
            if (!isAppInForeground) return@launch
            try {
                val request = DeleteBookcaseRequest(caseid)
                val response = BookshelfRepository(context).remove(request)
                if (response.isSuccessful) {
                    response.body().let {
                        if (it != null && it.code == 200) {
                            onSuccess(it.message ?: "删除成功")
                        } else {
                            handleBusinessError(it?.code, it?.message, onError)
                        }
                    }
                } else {
                    onError(Throwable("请求失败: ${response.message()}"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dispatchError(e, onError)
            }
        }
    }

    /**
     * 更新书架项的分类
     * @param caseid 书架项ID
     * @param classid 分类ID
     */
    fun updateBookcaseClass(
        caseid: Int,
        classid: Int,
        onSuccess: (String) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        // Moves the bookshelf entry to classid through BookshelfRepository.move, with the same
        // foreground check and error chain.
        lifecycleScope.launch {
            if (!isAppInForeground) return@launch
            try {
                val request = UpdateClassRequest(caseid, classid)
                val response = BookshelfRepository(context).move(request)
                if (response.isSuccessful) {
                    response.body().let {
                        if (it != null && it.code == 200) {
                            onSuccess(it.message ?: "更新成功")
                        } else {
                            handleBusinessError(it?.code, it?.message, onError)
                        }
                    }
                } else {
                    onError(Throwable("请求失败: ${response.message()}"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dispatchError(e, onError)
            }
        }
    }

    /**
     * 更新书架项的阅读进度
     * @param caseid 书架项ID
     */
    fun updateBookcaseProgress(
        caseid: Int,
        chapterid: Int?,
        chaptername: String?,
        chapterorder: Int?,
        pageid: Int?,
        onSuccess: (String) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        // Progress fields may each be null. They are passed through unchanged in
        // UpdateProgressRequest.
        lifecycleScope.launch {
            if (!isAppInForeground) return@launch
            try {
                val request = UpdateProgressRequest(caseid, chapterid, chaptername, chapterorder, pageid)
                val response = BookshelfRepository(context).updateProgress(request)
                if (response.isSuccessful) {
                    response.body().let {
                        if (it != null && it.code == 200) {
                            onSuccess(it.message ?: "更新成功")
                        } else {
                            handleBusinessError(it?.code, it?.message, onError)
                        }
                    }
                } else {
                    onError(Throwable("请求失败: ${response.message()}"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dispatchError(e, onError)
            }
        }
    }

    /**
     * 检查书籍是否已加入书架
     * @param articleid 小说ID
     */
    fun checkBookInBookcase(
        articleid: Int,
        onSuccess: (inBookcase: Boolean, data: Map<String, Any>?) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        // The answer comes from the untyped data map rather than a typed entity.
        lifecycleScope.launch {
            if (!isAppInForeground) return@launch
            try {
                val request = CheckBookcaseRequest(articleid)
                val response = RetrofitClient.userService.checkBookInBookcase(request)
                
                if (response.isSuccessful) {
                    response.body().let {
                        if (it != null && it.code == 200) {
                            val data = it.data
                            // A missing key or a non-Boolean value both count as not in the
                            // bookcase. The whole map, possibly null, is still passed on.
                            val inBookcase = data?.get("inBookcase") as? Boolean ?: false
                            onSuccess(inBookcase, data)
                        } else {
                            handleBusinessError(it?.code, it?.message, onError)
                        }
                    }
                } else {
                    onError(Throwable("请求失败: ${response.message()}"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dispatchError(e, onError)
            }
        }
    }

    /**
     * 获取书籍评分
     * @param articleId 小说ID
     */
    fun getMyRating(
        articleId: Int,
        onSuccess: (Int) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        // Fetches the user's own rating for the book, with the same foreground check and error
        // chain.
        lifecycleScope.launch {
            if (!isAppInForeground) return@launch
            try {
                val request = GetNovelRequest(articleId)
                val response = RetrofitClient.instance.getMyRating(request)

                if (response.isSuccessful) {
                    response.body().let {
                        if (it != null && it.code == 200) {
                            // A null data or rating is reported as 0 rather than as an error.
                            val rating = it.data?.rating ?: 0
                            onSuccess(rating)
                        } else {
                            handleBusinessError(it?.code, it?.message, onError)
                        }
                    }
                } else {
                    onError(Throwable("请求失败: ${response.message()}"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dispatchError(e, onError)
            }
        }
    }

    /**
     * 提交书籍评分
     * @param articleId 小说ID
     * @param rating 评分
     */
    fun submitRating(
        articleId: Int,
        rating: Int,
        onSuccess: (Int) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        // rating is sent as given. The value delivered to onSuccess comes from the response.
        lifecycleScope.launch {
            if (!isAppInForeground) return@launch
            try {
                val request = RatingRequest(articleId, rating)
                val response = RetrofitClient.instance.submitRating(request)

                if (response.isSuccessful) {
                    response.body().let {
                        if (it != null && it.code == 200) {
                            // As in getMyRating, a missing rating in the response becomes 0.
                            val ratingValue = it.data?.rating ?: 0
                            onSuccess(ratingValue)
                        } else {
                            handleBusinessError(it?.code, it?.message, onError)
                        }
                    }
                } else {
                    onError(Throwable("请求失败: ${response.message()}"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dispatchError(e, onError)
            }
        }
    }

    /**
     * The -1 defaults are not checked here; they are passed straight to novelTextRequest.
     */
    fun getNovelText(
        articleId: Int = -1,
        chapterid: Int = -1,
        onSuccess: (TextRequestEntity) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        lifecycleScope.launch {
            // Going through readResult means chapter text fetched under one token is discarded if
            // the token changes before the read completes.
            readResult(
                request = { novelTextRequest(articleId, chapterid) },
                success = onSuccess,
                error = onError)
        }
    }

    /**
     * 加载热搜关键词
     * @param limit 返回条数
     */
    fun getHotSearchKeywords(
        limit: Int = 12,
        onSuccess: (List<String>) -> Unit,
        onError: (Throwable) -> Unit,
    ) {
        // Not cached and not gated on foreground state. Null data is reported as "数据为空".
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getHotSearchKeywords(limit)
                if (response.isSuccessful) {
                    response.body().let {
                        if (it != null && it.code == 200) {
                            it.data?.let { keywords ->
                                onSuccess(keywords)
                            } ?: onError(Throwable("数据为空"))
                        } else {
                            handleBusinessError(it?.code, it?.message, onError)
                        }
                    }
                } else {
                    onError(Throwable("请求失败: ${response.message()}"))
                }
            } catch (e: Exception) {
                e.printStackTrace()
                dispatchError(e, onError)
            }
        }
    }

    /**
     * 用户登录
     * @param uname 用户名
     * @param pass 密码
     */
    fun login(
        uname: String,
        pass: String,
        onSuccess: (String) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // Challenge first, then the signed login (http/Service/Login.kt).
        lifecycleScope.launch {
            // Passes this instance so the top-level login function can use its helpers, such as
            // the error dispatch and md5.
            login(this@NetworkRequestUtil, uname, pass, onSuccess, onError)
        }
    }

    /**
     * 登出
     */
    fun logout(
        onSuccess: (String?) -> Unit,
        onError: (Throwable) -> Unit,
        onUnauthorized: () -> Unit = {}
    ) {
        // Logout is skipped entirely, with no callback, while the app is in the background.
        lifecycleScope.launch {
            if (!isAppInForeground) return@launch
            try {
                val response = RetrofitClient.userService.logout()

                println("Logout successful" + response.isSuccessful)

                if (response.isSuccessful) {
                    response.body().let {
                        if (it != null && it.code == 200) {
                            onSuccess(it.message)
                        } else if (it?.code == TokenUtils.CODE_TOKEN_INVALID || it?.code == TokenUtils.CODE_ACCOUNT_BANNED) {
                            // A banned account and an invalid token both count as logged out and
                            // go to onUnauthorized, not onError.
                            handleUnauthorized(it?.code, onUnauthorized)
                        } else {
                            handleBusinessError(it?.code, it?.message, onError)
                        }
                    }
                } else {
                    onError(Throwable("请求失败: ${response.message()}"))
                }
            } catch (e: Exception) {
                println("Logout error: ${e.message}")
                e.printStackTrace()
                dispatchError(e, onError)
            }
        }
    }

    /**
     * 更新用户资料
     */
    fun updateUserProfile(
        request: UserProfileUpdateRequest,
        onSuccess: (UserEntity) -> Unit,
        onError: (Throwable) -> Unit,
        onSessionExpired: () -> Unit = {}
    ) {
        // Delegates to the top-level updateUserProfile, passing this instance for shared helpers.
        // onSessionExpired defaults to doing nothing.
        lifecycleScope.launch {
            updateUserProfile(request, this@NetworkRequestUtil, onSuccess, onError, onSessionExpired)
        }
    }

    /**
     * onStart is called by the process lifecycle when the app returns to the foreground.
     */
    override fun onStart(owner: LifecycleOwner) {
        if (!isAppInForeground) {
            isAppInForeground = true
        }
    }

    /**
     * After this, the gated user actions return without calling back until onStart runs again.
     */
    override fun onStop(owner: LifecycleOwner) {
        isAppInForeground = false
    }

    /**
     * Created on first use and kept for the life of this instance. It shares
     * RetrofitClient.instance with the other calls.
     */
    internal val readCache by lazy { ReaderCacheRepository(context, RetrofitClient.instance) }

    /**
     * cachedAtMs is the wall-clock time used for the ten-minute TTL check.
     */
    data class CachedUserInfo(val user: UserEntity, val cachedAtMs: Long)

    /**
     * State held here is process-wide: every NetworkRequestUtil shares the same caches and the
     * same debounce timestamp.
     */
    companion object {
        /**
         * The minimum gap between two debounced login-state clears in createBusinessError.
         */
        private const val CLEAR_LOGIN_DEBOUNCE_MS = 5_000L
        private const val LOGIN_CHALLENGE_SEPARATOR = "|"
        /**
         * 10 × 60 × 1000 = 600000 ms, the user-info memory TTL.
         */
        private const val USER_INFO_CACHE_TTL_MS = 10 * 60 * 1000L
        /**
         * In-memory browse caches, one per kind of browse data, keyed by the request object or
         * Unit.
         */
        private val rankingCache = BrowsePageCache<RankingRequest, List<BookItem>>(128)
        private val filterCache = BrowsePageCache<GetNovelListRequest, List<BookItem>>(96)
        private val carouselCache = BrowsePageCache<Unit, List<CarouselItem>>(1)
        private val tagCache = BrowsePageCache<Unit, List<String>>(1)
        internal val browseGson = Gson()
        /**
         * TypeToken keeps the generic element type that erasure would lose, so disk reads rebuild
         * List<BookItem> and not raw maps.
         */
        private val bookListType: Type = object : TypeToken<List<BookItem>>() {}.type
        private val carouselListType: Type = object : TypeToken<List<CarouselItem>>() {}.type
        private val stringListType: Type = object : TypeToken<List<String>>() {}.type
        @Volatile private var diskCache: BrowsePageDiskCache? = null
        private val memoryCacheLock = Any()
        /**
         * Guarded by memoryCacheLock for every read and write.
         */
        private var userInfoMemoryCache: CachedUserInfo? = null
        @Volatile private var lastClearLoginAtMs = 0L

        /**
         * Double-checked creation: the fast path skips the lock once set, and the second check
         * inside the lock stops two threads from each building a cache. The files live under the
         * app's cache directory.
         */
        private fun browseDisk(context: Context): BrowsePageDiskCache {
            return diskCache ?: synchronized(memoryCacheLock) {
                diskCache ?: BrowsePageDiskCache(
                    File(context.applicationContext.cacheDir, "browse-pages-v1")
                ).also { diskCache = it }
            }
        }

        /** 清空内存与磁盘中的浏览缓存。 */
        internal fun clearBrowseCache(context: Context) {
            // Both memory and disk layers are cleared, so the next browse load always goes to the
            // network.
            rankingCache.clear()
            filterCache.clear()
            carouselCache.clear()
            tagCache.clear()
            browseDisk(context).clear()
            // Logging out also drops the cached user info, so the next account (a registration
            // reads it unforced) never gets the previous one's uid and profile.
            synchronized(memoryCacheLock) { userInfoMemoryCache = null }
        }

        /** 协程取消不计入请求失败。 */
        fun isCancellation(error: Throwable): Boolean {
            // Coroutine cancellation throws this type on the JVM, so a plain instanceof check
            // covers the common case.
            if (error is CancellationException) return true
            // Also matches wrapped errors whose message carries the cancellation text, in either
            // spelling and any case. A null message counts as not cancelled.
            if (error.message?.contains("Job was cancelled", ignoreCase = true) == true) return true
            return error.message?.contains("Job was canceled", ignoreCase = true) == true
        }
    }
}
