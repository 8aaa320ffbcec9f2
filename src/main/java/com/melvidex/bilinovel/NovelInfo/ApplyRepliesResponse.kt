/*
 * Applies one reply-page response to the activity. On a 200 body with data, it records the page
 * count and caches page 1. It then appends the visible replies to the raw list and rebuilds the
 * displayed list and reference indexes from every raw reply so far. Any other result shows a
 * toast.
 */
package com.melvidex.bilinovel.NovelInfo

import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.utlis.ToastUtils
import retrofit2.Response

private fun BookReviewDetailActivity.applyRepliesResponse(
    response: Response<BookReviewRepliesResponse>,
    requestPage: Int,
    loadingMorePage: Boolean,
) {
    isLoading = false
    val responseOk = response.isSuccessful &&
        response.body()?.code == 200

    // A failed request, a non-200 code or missing data all stop the target-reply search at this
    // page.
    if (!responseOk) {
        pauseTargetReplySearch(requestPage)
    } else if (response.body()?.data == null) {
        pauseTargetReplySearch(requestPage)
    }

    swipeRefresh.isRefreshing = false
    if (loadingMorePage) {
        adapter.isLoadingMore = false
    }

    if (response.isSuccessful) {
        if (response.body()?.code == 200) {
            response.body()?.data?.let { data ->
                totalPages = data.pages.coerceAtLeast(requestPage)
                val pageReplies = visibleReplyItems(data.list)
                // Page 1 replaces all earlier replies, while later pages add to the accumulated
                // raw list.
                if (requestPage == 1) {
                    CommunityFeedCacheStore.putBookReviewReplies(topicId, 1, pageReplies, totalPages)
                    allReplyRawList.clear()
                    replyList.clear()
                }
                allReplyRawList.addAll(pageReplies)
                val processedReplies = processReplies(allReplyRawList)
                replyList.clear()
                replyList.addAll(processedReplies)
                updateReferenceIndexes(allReplyRawList, processedReplies)
                adapter.setData(replyList)
            }
        } else {
            ToastUtils.showToast(this, response.body()?.message ?: "加载失败")
        }
    } else {
        ToastUtils.showToast(this, "网络错误")
    }

    if (requestPage == 1) {
        markRepliesReady()
    }
    advanceToTargetReply()
}
