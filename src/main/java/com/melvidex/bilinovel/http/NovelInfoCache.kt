/*
 * Loads an article's book info from readCache. When onCacheRead is given, cached data goes through
 * showNovelInfo, which first checks that the stored token still matches owner.
 */
package com.melvidex.bilinovel.http

import android.content.SharedPreferences
import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.novelcache.ReaderCacheRepository

suspend fun NetworkRequestUtil.loadNovelInfo(
    articleId: Int,
    countVisit: Boolean,
    onCacheRead: ((BookItem?) -> Unit)?,
    owner: String,
    user: SharedPreferences,
): ReaderCacheRepository.Book? = this.readCache.book(
    articleId,
    countVisit,
    onCacheRead?.let { show ->
        { cached ->
            showNovelInfo(owner, user, show, cached)
        }
    }
)
