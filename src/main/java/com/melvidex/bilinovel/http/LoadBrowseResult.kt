/*
 * Loads one browse page, using an unexpired disk-cache entry when one exists and otherwise the
 * network request passed in. invokeSuspend builds the disk key and does the lookup on the IO
 * dispatcher, then checks that the session still matches util.browseSession. A live hit goes to
 * save with its remaining lifetime and then to onSuccess. Otherwise a disk write is opened before
 * the request, the mapped result is passed to save, and it is committed to disk only when save
 * returns true. The write handle in writeRef is shared by storeValue and the finally block, which
 * releases it even on cancellation.
 */
package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.cache.BrowsePageCache
import com.melvidex.bilinovel.cache.BrowsePageDiskCache
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class LoadBrowseResult internal constructor(
    private val util: NetworkRequestUtil,
    private val session: String,
    private val save: BrowsePageCache.Write,
    private val onSuccess: (Any?) -> Unit,
    private val key: Any?,
    private val onError: (Throwable) -> Unit,
    private val bucket: BrowsePageDiskCache.Bucket,
    private val groupKey: Any?,
    private val forceRefresh: Boolean,
    private val invalidateDiskGroup: Boolean,
    private val valueType: Type,
    private val request: suspend () -> Any?,
    private val map: (Any?) -> Any?,
) {
    /**
     * The session is checked after the lookup, inside the request and before onSuccess; a change
     * at any of these points throws, and the catch below passes the error to onError.
     */
    suspend fun invokeSuspend(scope: CoroutineScope) {
        val cache = NetworkRequestUtil.browseDisk(util.context)
        val writeRef = Ref.ObjectRef<BrowsePageDiskCache.Write?>()
        try {
            val diskKey = withContext(Dispatchers.IO) {
                diskKey(bucket, session, key, groupKey)
            }
            val hit = withContext(Dispatchers.IO) {
                localLookup(forceRefresh, invalidateDiskGroup, cache, diskKey, valueType)
            } as BrowsePageDiskCache.Hit?
            if (session != util.browseSession) {
                throw IllegalStateException("登录状态已改变，请重试")
            }
            // For example, expiresAt 5000 ms after now gives 5000, so the hit is served; a past
            // expiresAt gives a negative value and falls through to the network, and no hit gives
            // 0.
            val uiRemainTtl = hit?.let { it.expiresAt - System.currentTimeMillis() } ?: 0L
            if (hit != null && uiRemainTtl > 0L) {
                save.invoke(hit.value, uiRemainTtl)
                onSuccess.invoke(hit.value)
                return
            }
            // The write is opened before the request and stays in writeRef until it is committed
            // or released in finally.
            writeRef.element = withContext(Dispatchers.IO) {
                diskStore(cache, diskKey)
            }
            val dataRef = Ref.ObjectRef<Any?>()
            val errorRef = Ref.ObjectRef<Throwable?>()
            // The success and error callbacks only fill dataRef and errorRef; the outcome is read
            // from them after makeRequest returns.
            util.makeRequest(
                key,
                {
                    val response = request.invoke()
                    if (session != util.browseSession) {
                        throw IllegalStateException("登录状态已改变，请重试")
                    }
                    response
                },
                { value -> dataRef.element = map.invoke(value) },
                { error -> errorRef.element = error },
            )
            // If the scope was cancelled, this throws a CancellationException, which the catch
            // rethrows instead of reporting.
            scope.ensureActive()
            val data = dataRef.element
            // A null mapped value calls onError only when an error was recorded; otherwise neither
            // callback runs.
            if (data == null) {
                errorRef.element?.let { onError.invoke(it) }
                return
            }
            if (save.invoke(data)) {
                withContext(Dispatchers.IO) {
                    storeValue(cache, writeRef, data)
                }
            }
            if (session != util.browseSession) {
                throw IllegalStateException("登录状态已改变，请重试")
            }
            onSuccess.invoke(data)
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            onError.invoke(error)
        } finally {
            // Finish the pending disk write, even when the coroutine was cancelled.
            writeRef.element?.let { write ->
                withContext(NonCancellable + Dispatchers.IO) {
                    writeToDisk(cache, write)
                }
            }
        }
    }

    private fun diskKey(
        bucket: BrowsePageDiskCache.Bucket,
        session: String,
        key: Any?,
        groupKey: Any?,
    ): BrowsePageDiskCache.Key {
        return BrowsePageDiskCache.Key(bucket, session, key, groupKey)
    }

    private fun localLookup(
        forceRefresh: Boolean,
        invalidateDiskGroup: Boolean,
        cache: BrowsePageDiskCache,
        key: BrowsePageDiskCache.Key,
        valueType: Type,
    ): Any? {
        // With forceRefresh, either the whole group or just this entry is dropped, and null is
        // returned so the caller always goes to the network.
        if (forceRefresh) {
            if (invalidateDiskGroup) {
                cache.invalidateGroup(key)
            } else {
                cache.remove(key)
            }
            return null
        }
        return cache.read(key, valueType)
    }

    private fun diskStore(
        cache: BrowsePageDiskCache,
        key: BrowsePageDiskCache.Key,
    ): BrowsePageDiskCache.Write? {
        return cache.beginWrite(key)
    }

    private fun storeValue(
        cache: BrowsePageDiskCache,
        writeRef: Ref.ObjectRef<BrowsePageDiskCache.Write?>,
        value: Any?,
    ) {
        val write = writeRef.element ?: return
        cache.commit(write, value)
        // Clearing the ref keeps the finally block from releasing a write that was already
        // committed.
        writeRef.element = null
    }

    private fun writeToDisk(
        cache: BrowsePageDiskCache,
        write: BrowsePageDiskCache.Write,
    ) {
        cache.release(write)
    }
}
