/*
 * Merges one page of loaded chapter comments into the controller's shared list, then refreshes the
 * adapter, the total, the paging state and the visible state. Answers from an older generation are
 * dropped.
 */
package com.melvidex.bilinovel.NovelRead

import android.view.View

import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.utlis.ToastUtils

internal fun ChapterCommentPageController.handleLoadCommentsSuccess(
    requestGeneration: Int,
    requestArticleId: Int,
    requestChapterId: Int,
    requestSort: ChapterCommentSort,
    data: ChapterCommentListData,
    requestedPage: Int,
) {
    if (this@handleLoadCommentsSuccess.generation != requestGeneration) return

    this@handleLoadCommentsSuccess.isLoading = false
    this@handleLoadCommentsSuccess.progressBar.visibility = View.GONE
    this@handleLoadCommentsSuccess.swipeRefresh.isRefreshing = false
    // The loading indicators are cleared before this check, so an answer for a chapter no longer
    // shown still stops the spinners but leaves the list alone.
    if (
        requestArticleId != this@handleLoadCommentsSuccess.articleId ||
        requestChapterId != this@handleLoadCommentsSuccess.chapterId
    ) {
        return
    }

    // If the latest sort was asked for but the server answered with another sort, the user is
    // told, and the handler switches to the hot sort instead of showing these results.
    if (requestSort == ChapterCommentSort.LATEST && data.sort != requestSort.apiValue) {
        ToastUtils.showToast(
            this@handleLoadCommentsSuccess.rootView.context,
            this@handleLoadCommentsSuccess.rootView.context.getString(R.string.chapter_latest_unavailable),
        )
        changeSort(ChapterCommentSort.HOT)
        return
    }

    // Page 1 replaces the list. Later pages append, skipping any comment whose id is already
    // present.
    if (requestedPage == 1) {
        this@handleLoadCommentsSuccess.currentComments.clear()
    }
    this@handleLoadCommentsSuccess.currentComments.addAll(
        data.list.filter { remote ->
            this@handleLoadCommentsSuccess.currentComments.none { local -> local.id == remote.id }
        },
    )
    this@handleLoadCommentsSuccess.adapter.setData(this@handleLoadCommentsSuccess.currentComments)
    this@handleLoadCommentsSuccess.totalComments = data.total
    this@handleLoadCommentsSuccess.renderSortHeader()
    this@handleLoadCommentsSuccess.onTotalChanged?.invoke(data.total)
    // Example: page 2 of 3 sets hasMore and moves the next page to 3, while page 3 of 3 clears
    // hasMore and keeps currentPage at 3.
    this@handleLoadCommentsSuccess.hasMore = requestedPage < data.pages
    this@handleLoadCommentsSuccess.currentPage = if (this@handleLoadCommentsSuccess.hasMore) {
        requestedPage + 1
    } else {
        requestedPage
    }

    if (this@handleLoadCommentsSuccess.currentComments.isEmpty()) {
        this@handleLoadCommentsSuccess.showEmptyState()
    } else {
        this@handleLoadCommentsSuccess.showList()
    }
    this@handleLoadCommentsSuccess.advanceToTargetComment()
}
