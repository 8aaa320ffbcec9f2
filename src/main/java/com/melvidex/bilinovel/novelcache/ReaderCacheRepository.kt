/*
 * Loads book details, chapter catalogs and chapter text for the reader by combining a local cache
 * store with the book API. Each public method captures the stored login token first, consults the
 * cache and its freshness policy, then asks the server, conditionally when cached version fields
 * exist. It then decides whether the result may be stored publicly, stored under a session hash,
 * or must be invalidated. `checkSession` compares the captured token with the current one at
 * several points, so a login change during a call ends it with an error. Catalog, text and guest
 * access checks are deduplicated through shared `Flights` keyed by article, chapter and session,
 * and the guest access check may itself call `book`.
 */
package com.melvidex.bilinovel.novelcache

import android.content.Context
import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity
import com.melvidex.bilinovel.NovelRead.Entity.TextRequestEntity
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterEntity
import com.melvidex.bilinovel.http.ClientUpgradeRequiredException
import com.melvidex.bilinovel.http.Service.BaseResponse
import com.melvidex.bilinovel.http.Service.BookApiService
import com.melvidex.bilinovel.http.Service.GetChapterRequest
import com.melvidex.bilinovel.http.Service.GetNovelRequest
import com.melvidex.bilinovel.security.AppRequestSignature
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import retrofit2.Response

class ReaderCacheRepository(
    context: Context,
    private val api: BookApiService
) {
    /**
     * The application context backs both the token preferences and the shared cache store.
     */
    private val app = context.applicationContext
    private val store = NovelReadCacheStore.getInstance(app)

    /**
     * `onCacheRead` is called before any network request. It receives the cached entity only when
     * the entry is fresh and visible to the current session, and null otherwise. Session-only
     * entries need a token, restricted public entries are never shown, and other entries need a
     * token or a known `rGroup`. For example, a guest with a fresh entry whose `rGroup` is 0 gets
     * it, while a guest whose entry has a null `rGroup` gets null.
     */
    suspend fun book(
        id: Int,
        countVisit: Boolean,
        onCacheRead: (suspend (NovelResponseEntity?) -> Unit)? = null
    ): Book = withContext(Dispatchers.IO) {
        val session = getToken()
        // Cache entries restricted to a session are stored under a hash of its token.
        val key = session?.takeIf { it.isNotEmpty() }
            ?.let { AppRequestSignature.sha256Hex(it.toByteArray()) }
            .orEmpty()
        val cached = store.getBook(id, key)
        val data = cached?.data
        val fresh = cached != null &&
            ReaderCachePolicy.fresh(cached.checkedAt, System.currentTimeMillis())
        // A guest whose fresh cache marks the book restricted (`rGroup` 1) gets a login error
        // without any request.
        if (session.isNullOrEmpty() && fresh && data?.rGroup == 1) {
            throw ReadApiError(401, "请登录后阅读本书")
        }
        onCacheRead?.let { render ->
            checkSession(session)
            render(
                data.takeIf {
                    fresh && when {
                        cached?.sessionOnly == true -> !session.isNullOrEmpty()
                        data?.rGroup == 1 -> false
                        else -> !session.isNullOrEmpty() || data?.rGroup != null
                    }
                }
            )
        }
        try {
            val request = GetNovelRequest(id)
            // A full fetch happens when any version field is missing or `lastUpdate` is not
            // numeric. Otherwise a conditional state request sends the cached values, and a 404
            // from it falls back to the full fetch.
            val remote =
                if (data?.rGroup == null ||
                    data.postdate == null ||
                    data.infoupdate == null ||
                    data.lastUpdate?.toLongOrNull() == null
                ) {
                    api.getNovel(request, countVisit)
                } else {
                    val state = api.getBookState(
                        request,
                        countVisit,
                        data.postdate,
                        data.lastUpdate.toLong(),
                        data.infoupdate
                    )
                    if (state.code() == 404) api.getNovel(request, countVisit) else state
                }
            val wrapped = checked(remote)
            val body = requireNotNull(wrapped.data) { "书籍资料为空" }
            require(body.articleId == id) { "书籍编号不符" }
            // An unchanged reply is merged into the cached data rather than used alone.
            val result = if (wrapped.unchanged) {
                ReaderCachePolicy.merge(requireNotNull(data), body)
            } else {
                body
            }
            checkSession(session)
            if (session.isNullOrEmpty() && result.rGroup == 1) {
                throw ReadApiError(401, "请登录后阅读本书")
            }
            // Only results carrying all three version fields are stored, so later calls can
            // revalidate them. Restricted books go under the session hash only when the server
            // sent any `publicCache` value and a token exists. Every other result clears the
            // cached book.
            val protected = result.postdate != null &&
                result.infoupdate != null &&
                result.lastUpdate?.toLongOrNull() != null
            val cacheSaved =
                if (protected && wrapped.publicCache == true && result.rGroup != 1) {
                    store.saveBook(result)
                    true
                } else if (protected && wrapped.publicCache != null && result.rGroup == 1 && key.isNotEmpty()) {
                    store.saveBook(result, key)
                    true
                } else {
                    false
                }
            if (!cacheSaved) {
                store.invalidateBook(id)
            }
            Book(result, wrapped.unchanged)
        } catch (error: ReadApiError) {
            // Errors flagged as invalidating access remove the cached book before the error
            // propagates.
            if (error.invalidatesAccess) {
                store.invalidateBook(id)
            }
            checkSession(session)
            throw error
        } catch (error: IOException) {
            checkSession(session)
            // On network failure, a guest whose last known data marks the book restricted gets a
            // login error instead of the `IOException`, stale or not. Upgrade-required errors pass
            // through unchanged.
            if (error !is ClientUpgradeRequiredException && session.isNullOrEmpty() && data?.rGroup == 1) {
                throw ReadApiError(401, "请登录后阅读本书")
            }
            throw error
        }
    }

    /**
     * Returns null for a manual refresh within one hour of the last check, whether that was an
     * attempt or a save. For example, a last attempt at 10:00 blocks a manual refresh at 10:30,
     * and one at 11:01 proceeds. Automatic loads reuse the cache when it is fresh or was attempted
     * within the hour.
     */
    suspend fun catalog(id: Int, manual: Boolean): Catalog? =
        withContext(Dispatchers.IO) {
            checkPackage()
            val owner = getToken()
            checkGuestBookAccess(id, owner)
            val old = store.getCatalog(id)
            val now = System.currentTimeMillis()
            val attempted = store.lastCatalogAttempt(id)
            val lastCheck = maxOf(attempted, old?.updatedAt ?: 0L)
            if (manual && ReaderCachePolicy.fresh(lastCheck, now, 60 * 60 * 1000L)) {
                return@withContext null
            }
            if (!manual && old?.isFresh(now) == true) {
                return@withContext mapped(old)
            }
            if (!manual && old != null && ReaderCachePolicy.fresh(attempted, now, 60 * 60 * 1000L)) {
                return@withContext mapped(old)
            }
            catalogs.run(Key(id, 0, owner)) {
                // The attempt is recorded before the request, so a failed request also holds off
                // manual refreshes for an hour.
                store.recordCatalogAttempt(id, System.currentTimeMillis())
                try {
                    val wrapped = checked(api.getChapter(GetChapterRequest(id)))
                    val body = requireNotNull(wrapped.data) { "目录数据为空" }
                    require(body.articleid == id) { "书籍编号不符" }
                    val chapters = body.chapters.orEmpty()
                    checkSession(owner)
                    // A catalog is written only when the server allows public caching, and
                    // otherwise the store's book entry is invalidated.
                    if (wrapped.publicCache == true) {
                        store.saveCatalogSync(id, body.articlename.orEmpty(), chapters)
                    } else {
                        store.invalidateBook(id, true)
                    }
                    Catalog(
                        NovelChapterMapper.toChapterEntities(id, chapters),
                        body.articlename.orEmpty()
                    )
                } catch (error: ReadApiError) {
                    if (error.invalidatesAccess) {
                        store.invalidateBook(id)
                    }
                    throw error
                } catch (error: IOException) {
                    // Network failures fall back to the previous catalog when one exists.
                    if (error is ClientUpgradeRequiredException || old == null) {
                        throw error
                    }
                    mapped(old)
                }
            }.also { checkSession(owner) }
        }

    /**
     * This method has no `withContext` of its own; the fetch runs on the shared IO scope through
     * `Flights`.
     */
    suspend fun text(id: Int, chapter: Int): TextRequestEntity {
        checkPackage()
        val owner = getToken()
        return texts.run(Key(id, chapter, owner)) {
            checkGuestBookAccess(id, owner)
            val cached = store.getChapterContent(id, chapter)
            if (cached != null &&
                ReaderCachePolicy.fresh(cached.checkedAt, System.currentTimeMillis())
            ) {
                return@run cached.data
            }
            try {
                val wrapped = checked(
                    api.getNovelText(id, chapter, cached?.data?.postdate, cached?.data?.lastupdate)
                )
                val body = requireNotNull(wrapped.data) { "章节数据为空" }
                // A request with chapter 0 or less accepts whatever chapter the server returns,
                // and caching then uses the returned `chapterid`.
                require(body.articleid == id && (body.chapterid == chapter || chapter <= 0)) {
                    "章节编号不符"
                }
                checkSession(owner)
                val result = if (wrapped.unchanged) {
                    // An unchanged reply is accepted only if a cache entry exists and its non-null
                    // `postdate` and `lastupdate` equal the server's.
                    val subject = requireNotNull(cached)
                    require(
                        subject.data.postdate != null &&
                            subject.data.lastupdate != null &&
                            subject.data.postdate == body.postdate &&
                            subject.data.lastupdate == body.lastupdate
                    ) { "Failed requirement." }
                    subject.data
                } else {
                    body
                }
                // Unchanged public results only refresh the entry's check time, new ones are
                // stored, and anything else removes the cached chapter.
                if (wrapped.publicCache == true && result.postdate != null && result.lastupdate != null) {
                    if (wrapped.unchanged) {
                        store.touchChapter(id, result.chapterid)
                    } else {
                        store.saveChapterContentSync(id, result.chapterid, result)
                    }
                } else {
                    store.invalidateChapterContentSync(id, result.chapterid)
                }
                result
            } catch (error: ReadApiError) {
                if (error.invalidatesAccess) {
                    store.invalidateBook(id)
                }
                throw error
            } catch (error: IOException) {
                // Network failures fall back to the cached chapter even when it is stale.
                if (error is ClientUpgradeRequiredException || cached == null) {
                    throw error
                }
                cached.data
            }
        }.also { checkSession(owner) }
    }

    /**
     * Logged-in callers skip this check. For guests, a fresh cached `rGroup` decides access;
     * otherwise `book` is called once per key to refresh it. `book` already throws for restricted
     * guests, and a still-unknown group after the refresh becomes an `IllegalStateException`.
     */
    private suspend fun checkGuestBookAccess(id: Int, owner: String?) {
        if (!owner.isNullOrEmpty()) {
            return
        }
        val cached = store.getBook(id)
        val group = cached?.data?.rGroup
        if (cached != null && group != null &&
            ReaderCachePolicy.fresh(cached.checkedAt, System.currentTimeMillis())
        ) {
            if (group == 1) {
                throw ReadApiError(401, "请登录后阅读本书")
            }
        } else {
            try {
                guestBookChecks.run(Key(id, 0, owner)) {
                    val latest = book(id, false)
                    check(latest.data.rGroup != null) { "无法确认本书的阅读权限，请刷新重试" }
                }
            } catch (error: IOException) {
                // If the refresh fails on the network, a stale known group decides access: 1 gives
                // a login error and other values allow reading. An unknown group rethrows the
                // error.
                if (error is ClientUpgradeRequiredException || group == null) {
                    throw error
                }
                if (group == 1) {
                    throw ReadApiError(401, "请登录后阅读本书")
                }
            }
        }
        checkSession(owner)
    }

    private fun checkPackage() {
        // A different package name raises the upgrade-required exception before any request.
        if (app.packageName != "com.melvidex.bilinovel") {
            throw ClientUpgradeRequiredException()
        }
    }

    private fun checkSession(owner: String?) {
        // Throws `IllegalStateException` when the token changed since it was captured, including a
        // login or a logout.
        check(owner == getToken()) { "登录状态已改变，请重试" }
    }

    /**
     * Both HTTP failures and non-200 body codes become `ReadApiError` carrying that code; a
     * missing body becomes `IllegalStateException`.
     */
    private fun <T> checked(response: Response<BaseResponse<T>>): BaseResponse<T> {
        if (!response.isSuccessful) {
            throw ReadApiError(response.code(), "请求失败：${response.code()}")
        }
        val body = response.body() ?: throw IllegalStateException("数据为空")
        if (body.code != 200) {
            throw ReadApiError(body.code, body.message)
        }
        return body
    }

    private fun getToken(): String? = app.getSharedPreferences("user", Context.MODE_PRIVATE)
        .getString("token", null)

    private fun mapped(cache: NovelReadCacheStore.CachedChapterCatalog): Catalog =
        Catalog(
            NovelChapterMapper.toChapterEntities(cache.articleId, cache.chapters),
            cache.articleName
        )

    /**
     * The first caller for a key starts the fetch in the companion's `SupervisorJob` scope, and
     * later callers await the same `Deferred`. Cancelling one waiter stops only its await, not the
     * fetch, and a failure is rethrown to every waiter. Using `remove(key, created)` on completion
     * keeps a newer task under the same key from being dropped.
     */
    class Flights<T> {
        private val pending = LinkedHashMap<Key, Deferred<T>>()

        // Concurrent callers with the same key share one in-flight request.
        suspend fun run(key: Key, fetch: suspend () -> T): T {
            val task = synchronized(pending) {
                pending[key] ?: io.async { fetch() }.also { created ->
                    pending[key] = created
                    created.invokeOnCompletion {
                        synchronized(pending) {
                            pending.remove(key, created)
                        }
                    }
                }
            }
            return task.await()
        }
    }

    data class Book(val data: NovelResponseEntity, val unchanged: Boolean)

    data class Catalog(val volumes: List<ChapterEntity>, val name: String)

    /**
     * Including the token means each session, and guests as a null session, get separate flights.
     */
    data class Key(val article: Int, val chapter: Int, val session: String?)

    companion object {
        /**
         * Kept in the companion so deduplication spans every repository instance.
         */
        private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private val texts = Flights<TextRequestEntity>()
        private val catalogs = Flights<Catalog>()
        private val guestBookChecks = Flights<Unit>()
    }
}
