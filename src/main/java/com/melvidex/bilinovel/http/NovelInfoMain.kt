/*
 * Shows cached novel info on the main thread by handing the work to showCachedNovel.
 */
package com.melvidex.bilinovel.http

import android.content.SharedPreferences
import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Main.immediate runs without a new dispatch when already on the main thread, and an exception
 * thrown for a changed token reaches the caller.
 */
suspend fun NetworkRequestUtil.showNovelInfo(
    owner: String,
    user: SharedPreferences,
    show: (BookItem?) -> Unit,
    cached: NovelResponseEntity?,
) = withContext(Dispatchers.Main.immediate) {
    showCachedNovel(owner, user, show, cached)
}
