/*
 * Gets an article's chapter catalog from readCache, passing the manual-refresh flag through.
 */
package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.novelcache.ReaderCacheRepository

suspend fun NetworkRequestUtil.chapterCatalog(articleId: Int, manualRefresh: Boolean): ReaderCacheRepository.Catalog? =
    readCache.catalog(articleId, manualRefresh)
