/*
 * Shows the error as a toast, then marks the review detail ready anyway.
 */
package com.melvidex.bilinovel.NovelInfo

import com.melvidex.bilinovel.utlis.ToastUtils

private fun BookReviewDetailActivity.applyReviewDetailFailure(error: Exception) {
    ToastUtils.showToast(this, "加载失败: ${error.message}")
    markDetailReady()
}
