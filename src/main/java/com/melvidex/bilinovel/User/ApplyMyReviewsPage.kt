/*
 * Appends a page of the user's reviews to the cached list, replacing it when reset is true, and
 * records paging totals before rebinding the stats and list.
 */
package com.melvidex.bilinovel.User

import com.melvidex.bilinovel.NovelInfo.BookReviewItem
import com.melvidex.bilinovel.cache.PersonalContentCache

internal fun UserMenuPageActivity.applyMyReviewsPage(
    reset: Boolean,
    page: PersonalContentCache.Page<BookReviewItem>
) {
    if (isFinishing || isDestroyed) return
    if (currentContentTab != "content") return
    if (reset) {
        cachedMyReviews.clear()
    }
    cachedMyReviews.addAll(page.list)
    myReviewsCurrentPage = page.pageNum
    // With zero pages reported, the total is still 1.
    myReviewsTotalPages = page.pages.coerceAtLeast(1)
    myContentTotal = page.total
    bindMyContentStats()
    bindMyReviewList()
    hasLoadedMyReviews = true
}
