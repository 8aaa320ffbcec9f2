package com.melvidex.bilinovel.http

import android.content.SharedPreferences
import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity

/**
 * owner is compared with the current "token" preference, so a null stored token always fails.
 */
suspend fun NetworkRequestUtil.showCachedNovel(
    owner: String,
    user: SharedPreferences,
    show: (BookItem?) -> Unit,
    cached: NovelResponseEntity?,
) {
    // Abort when the logged-in account changed while the data was loading
    if (owner != user.getString("token", null)) throw IllegalStateException("登录状态已改变，请重试")
    // A null cached entity still calls show, with null.
    show(cached?.let { toDetailBook(it) })
}
