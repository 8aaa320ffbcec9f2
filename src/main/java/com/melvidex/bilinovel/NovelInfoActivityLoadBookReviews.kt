/*
 * Fetches the first page of ten reviews sorted by "time" for the current article. An expired
 * session clears login and offers a login tap, success caches and shows the list, and other
 * failures offer a retry.
 */
package com.melvidex.bilinovel

import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.utlis.TokenUtils
import java.util.concurrent.CancellationException

private fun NovelInfoActivity.shouldClearSession(code: Int?, httpCode: Int): Boolean {
    return TokenUtils.shouldClearLoginState(code) || httpCode == 401
}

internal suspend fun NovelInfoActivity.loadBookReviewsRequest() {
    try {
        val response = bookReviewApiService.getBookReviewList(articleId, 1, 10, "time")
        val body = response.body()
        if (shouldClearSession(body?.code, response.code())) {
            TokenUtils.clearLoginState(this)
            showBookReviewMessage("登录后查看书评 · 点击登录") { openLoginForBookReviews() }
            return
        }
        val data = body?.data
        if (response.isSuccessful && body?.code == 200 && data != null) {
            // Page count is clamped to at least 1, so a reported 0 is cached as 1.
            CommunityFeedCacheStore.putBookReviewList(articleId, "time", 1, data.list, data.pages.coerceAtLeast(1))
            applyBookReviewList(data.list)
        } else {
            showBookReviewMessage((body?.message?.takeIf { it.isNotBlank() } ?: "书评加载失败") + " · 点击重试") { loadBookReviews(true) }
        }
    } catch (throwable: CancellationException) {
        // Rethrown so that coroutine cancellation is not reported as a network error.
        throw throwable
    } catch (_: Exception) {
        showBookReviewMessage("书评加载失败，请检查网络 · 点击重试") { loadBookReviews(true) }
    }
}
