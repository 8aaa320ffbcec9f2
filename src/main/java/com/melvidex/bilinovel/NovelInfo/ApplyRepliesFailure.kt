/*
 * Undoes loading state after a failed reply-page request, stops the target-reply search at that
 * page and shows the error; only page 1 marks replies ready.
 */
package com.melvidex.bilinovel.NovelInfo

import com.melvidex.bilinovel.utlis.ToastUtils

private fun BookReviewDetailActivity.applyRepliesFailure(
    error: Exception,
    requestPage: Int,
    loadingMorePage: Boolean,
) {
    isLoading = false
    pauseTargetReplySearch(requestPage)
    swipeRefresh.isRefreshing = false
    if (loadingMorePage) {
        adapter.isLoadingMore = false
    }
    ToastUtils.showToast(this, "加载失败: ${error.message}")
    if (requestPage == 1) {
        markRepliesReady()
    }
}
