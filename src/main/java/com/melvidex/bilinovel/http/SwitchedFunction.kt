/*
 * Routes one-argument calls by type to three NetworkRequestUtil handlers: 0 sends a Catalog to
 * onCatalogLoaded, 1 sends a Throwable to handleError, and any other type sends the raw value to
 * applyResult.
 */
package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.novelcache.ReaderCacheRepository
import kotlin.jvm.internal.o_2
import kotlin.jvm.internal.r_2

class SwitchedFunction(
    val subject: Any?,
    val type: Int,
    val callback: Any?
) : Function1<Any?, Any?> {
    override operator fun invoke(value: Any?): Any? = when (type) {
        0 -> `NetworkRequestUtil$getChapter$2`.onCatalogLoaded(
            subject as Function0<*>,
            callback as Function2<*, *, *>,
            value as ReaderCacheRepository.Catalog
        )
        1 -> `NetworkRequestUtil$getNovelList$1`.handleError(subject as o_2, callback as Function1<*, *>, value as Throwable)
        else -> `NetworkRequestUtil$loadBrowseResult$2`.applyResult(subject as r_2, callback as Function1<*, *>, value)
    }
}
