/*
 * Applies one fetched page of the user's own posts to the cache, paging fields and totals. It
 * always rebinds the stats but rebinds the list only on the content tab, with no token check or
 * duplicate filter.
 */
package com.melvidex.bilinovel.User

import com.melvidex.bilinovel.MainFragmentPager.CircleFeedItem
import com.melvidex.bilinovel.cache.PersonalContentCache

internal class MyPostsLoadJob(
    private val activity: UserMenuPageActivity,
    private val reset: Boolean,
    private val page: PersonalContentCache.Page<CircleFeedItem>
) {
    suspend fun run() {
        if (activity.isFinishing || activity.isDestroyed) return
        if (reset) {
            activity.cachedMyPosts.clear()
        }
        // A null list adds nothing but still updates the paging fields.
        activity.cachedMyPosts.addAll(page.list ?: emptyList())
        activity.myPostsCurrentPage = page.pageNum
        activity.myPostsTotalPages = page.pages.coerceAtLeast(1)
        activity.myContentTotal = page.total
        activity.bindMyContentStats()
        if (activity.currentContentTab == "content") {
            activity.bindMyPostList()
        }
        activity.hasLoadedMyPosts = true
    }
}
