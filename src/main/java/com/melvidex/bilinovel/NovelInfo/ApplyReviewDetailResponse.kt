/*
 * Applies a review-detail response. On a 200 body with data, it stores and caches the review,
 * gives it to the adapter and sets the lock state from islock. Otherwise it shows an error toast.
 * Detail is marked ready in every case.
 */
package com.melvidex.bilinovel.NovelInfo

import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.utlis.ToastUtils
import retrofit2.Response

private fun BookReviewDetailActivity.applyReviewDetailResponse(response: Response<BookReviewDetailResponse>) {
    if (response.isSuccessful) {
        if (response.body()?.code == 200) {
            response.body()?.data?.let { data ->
                currentReview = data
                CommunityFeedCacheStore.putBookReviewDetail(topicId, data)
                toolbar.title = ""
                adapter.setReview(data)
                updateReviewLockState(data.islock == 1)
            }
        } else {
            ToastUtils.showToast(this, response.body()?.message ?: "加载失败")
        }
    } else {
        ToastUtils.showToast(this, "网络错误")
    }
    markDetailReady()
}
