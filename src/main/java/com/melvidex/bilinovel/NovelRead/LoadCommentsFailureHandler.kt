/*
 * Ends a failed comment load, unless a newer request has changed the generation. It hides the
 * progress bar and the refresh spinner, then shows the error, or a generic retry text when the
 * exception has no message.
 */
package com.melvidex.bilinovel.NovelRead

import android.view.View

internal fun ChapterCommentPageController.handleLoadCommentsFailure(
    requestGeneration: Int,
    error: Exception,
) {
    if (this@handleLoadCommentsFailure.generation != requestGeneration) return

    this@handleLoadCommentsFailure.isLoading = false
    this@handleLoadCommentsFailure.progressBar.visibility = View.GONE
    this@handleLoadCommentsFailure.swipeRefresh.isRefreshing = false
    this@handleLoadCommentsFailure.showLoadError(error.message ?: "加载失败，请重试")
}
