/*
 * Shows a user's bookshelf from the local cache first and then refreshes it from the server, and
 * sends add, remove, move and progress requests whose accepted results are written into the same
 * cache. Each step checks that the ShelfSession it started with is still current, so work for an
 * account that has since switched stops with a CancellationException. A per-uid Mutex makes
 * membership changes and the cache replacement in a reload take turns. A reload that finds the
 * lock held waits and rereads the cache rather than overwrite it.
 */
package com.melvidex.bilinovel.Bookshelf

import android.content.Context
import com.melvidex.bilinovel.Bookshelf.Entity.AddBookcaseRequest
import com.melvidex.bilinovel.Bookshelf.Entity.BookcaseRequest
import com.melvidex.bilinovel.Bookshelf.Entity.DeleteBookcaseRequest
import com.melvidex.bilinovel.Bookshelf.Entity.UpdateClassRequest
import com.melvidex.bilinovel.Bookshelf.Entity.UpdateProgressRequest
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BaseResponse
import com.melvidex.bilinovel.http.Service.UserApiService
import com.melvidex.bilinovel.utlis.TokenUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

class BookshelfRepository(
    context: Context,
    private val api: UserApiService = RetrofitClient.userService
) {
    private val app = context.applicationContext
    private val cache = BookshelfCache.get(app)

    /**
     * Compares the live session with the one captured at the start; any difference, including no
     * current session, throws so the old account's work is abandoned.
     */
    private fun ensureCurrent(session: ShelfSession) {
        if (ShelfSession.current(app) != session) throw CancellationException("书架账号已切换")
    }

    /**
     * show can run twice: once with cached data that hasData, then with the server result. A
     * failed request ends in an IOException.
     */
    suspend fun load(
        session: ShelfSession,
        previous: ShelfSnapshot?,
        force: Boolean,
        show: (ShelfSnapshot) -> Unit
    ) {
        val uid = session.uid
        // Without a uid there is no lock and no cache read, so the server result is shown
        // uncached.
        val changes = uid?.let(::changesFor)
        var known = previous
        while (true) {
            ensureCurrent(session)
            val local = uid?.let {
                withContext(Dispatchers.IO) {
                    cache.read(it, known)
                }
            }
            ensureCurrent(session)
            if (local?.hasData == true) show(local)
            // A membership change is in flight: wait for it to finish, then reread the cache.
            if (changes?.isLocked == true) {
                // The empty block only waits until the current holder releases the lock.
                changes.withLock { }
                // The snapshot just read is passed back into the next cache.read.
                known = local
                continue
            }
            // Fresh cached data ends the load without a request unless force is set.
            if (local?.fresh == true && !force) return

            val response = api.getBookcaseList(BookcaseRequest(), session.token)
            ensureCurrent(session)
            val body = response.body()
            val books = body?.data
            if (response.isSuccessful && body?.code == 200 && books != null) {
                if (local != null && changes != null) {
                    // Replacing under the lock keeps a mutation from interleaving. The replace is
                    // tied to the revision that was read, and a null result loops back to reread
                    // the cache.
                    val saved = changes.withLock {
                        ensureCurrent(session)
                        withContext(Dispatchers.IO) {
                            cache.replace(uid, local.revision, books)
                        }
                    }
                    ensureCurrent(session)
                    if (saved == null) {
                        known = local
                        continue
                    }
                    show(saved)
                } else {
                    show(ShelfSnapshot(null, 0L, true, false, books))
                }
                return
            }

            // An HTTP 401 or a body code that TokenUtils flags clears the stored login before the
            // error is thrown.
            if (response.code() == 401 || TokenUtils.shouldClearLoginState(body?.code)) {
                TokenUtils.clearLoginState(app)
            }
            throw IOException(body?.message ?: "书架请求失败（${response.code()}）")
        }
    }

    suspend fun add(request: AddBookcaseRequest): Response<BaseResponse<String>> =
        mutation(
            send = { token -> api.addBookcase(request, token) }
        ) { cache.changed(it) }

    suspend fun remove(request: DeleteBookcaseRequest): Response<BaseResponse<String>> =
        mutation(
            send = { token -> api.deleteBookcase(request, token) }
        ) { cache.changed(it, removed = request.caseid) }

    suspend fun move(request: UpdateClassRequest): Response<BaseResponse<String>> =
        mutation(
            send = { token -> api.updateBookcaseClass(request, token) }
        ) { cache.changed(it, moved = Pair(request.caseid, request.classid)) }

    suspend fun updateProgress(request: UpdateProgressRequest): Response<BaseResponse<String>> =
        mutation(
            send = { token -> api.updateProgress(request, token) },
            changesMembership = false
        ) { cache.progress(it, request) }

    private suspend fun mutation(
        send: suspend (String) -> Response<BaseResponse<String>>,
        changesMembership: Boolean = true,
        record: (Long) -> Unit
    ): Response<BaseResponse<String>> {
        // Without a session, callers get a successful HTTP response whose body carries code 401,
        // not an exception.
        val session = ShelfSession.current(app)
            ?: return Response.success(BaseResponse<String>(401, "请先登录", ""))

        // Runs to completion even if the caller is cancelled, so the cache stays consistent with the server.
        suspend fun perform(): Response<BaseResponse<String>> = withContext(NonCancellable + Dispatchers.IO) {
            ensureCurrent(session)
            val uid = session.uid
            // The returned opening is only used to undo the change if the server rejects it.
            val opening = if (changesMembership && uid != null) cache.beginChange(uid) else null

            val response = send(session.token)
            // The cache is touched only for the same account and an HTTP success: code 200 records
            // the change, any other body code rejects it, and a missing body does neither.
            if (uid != null &&
                ShelfSession.current(app) == session &&
                response.isSuccessful
            ) {
                val code = response.body()?.code
                if (code == 200) {
                    record(uid)
                } else if (code != null) {
                    opening?.let { cache.rejectedChange(uid, it) }
                }
            }
            response
        }

        val uid = session.uid
        // The lock is taken before perform, so waiting for it can still be cancelled, but the
        // request itself cannot.
        return if (changesMembership && uid != null) {
            changesFor(uid).withLock { perform() }
        } else {
            perform()
        }
    }

    companion object {
        // Per-account locks that keep shelf reloads from overlapping membership changes.
        private val changes = ConcurrentHashMap<Long, Mutex>()

        /**
         * Locks live in the companion, so every repository instance shares one Mutex per uid;
         * entries are never removed.
         */
        private fun changesFor(uid: Long): Mutex = changes.computeIfAbsent(uid) { Mutex() }
    }
}
