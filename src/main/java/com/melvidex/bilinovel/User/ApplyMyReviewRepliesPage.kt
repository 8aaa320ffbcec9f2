/*
 * Merges one page of the user's review replies into the cached list, skipping post ids already
 * present, then records paging totals and rebinds the stats and reply list.
 */
package com.melvidex.bilinovel.User

import com.melvidex.bilinovel.NovelInfo.BookReplyItem
import com.melvidex.bilinovel.cache.PersonalContentCache

internal fun UserMenuPageActivity.applyMyReviewRepliesPage(
    loadToken: Int,
    reset: Boolean,
    page: PersonalContentCache.Page<BookReplyItem>
) {
    // Only the load holding the current token ends the loading state, so a stale response cannot
    // end a newer load.
    if (myReviewRepliesLoadToken == loadToken) {
        myReviewRepliesLoading = false
    }
    // The page is dropped if the user has since left the replies tab of the reviews page.
    if (isFinishing || isDestroyed || currentPageType != "reviews" || currentContentTab != "replies") return
    if (reset) {
        cachedMyReviewReplies.clear()
    }
    // Skip replies whose post id is already cached
    val existingPostIds = cachedMyReviewReplies.map { reply -> reply.postid }.toHashSet()
    // add returns false for an id already in the set, so repeats within this same page are dropped
    // too.
    val incomingItems = page.list.filter { reply -> existingPostIds.add(reply.postid) }
    cachedMyReviewReplies.addAll(incomingItems)
    myReviewRepliesCurrentPage = page.pageNum
    myReviewRepliesTotalPages = page.pages.coerceAtLeast(1)
    myOwnReplyTotal = page.total
    bindMyContentStats()
    bindMyReviewReplyList()
    hasLoadedMyReviewReplies = true
}
