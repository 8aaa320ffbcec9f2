/*
 * Applies one fetched page of the user's post replies. It clears the loading flag for the current
 * token, then, if the activity is alive and showing the replies tab, merges the page into the
 * cache, updates paging and totals, and rebinds the stats and list.
 */
package com.melvidex.bilinovel.User

import com.melvidex.bilinovel.MainFragmentPager.CircleReplyItem
import com.melvidex.bilinovel.cache.PersonalContentCache

internal class MyPostRepliesLoadJob(
    private val activity: UserMenuPageActivity,
    private val loadToken: Int,
    private val reset: Boolean,
    private val page: PersonalContentCache.Page<CircleReplyItem>
) {
    suspend fun run() {
        if (activity.myPostRepliesLoadToken == loadToken) {
            activity.myPostRepliesLoading = false
        }
        if (activity.isFinishing || activity.isDestroyed) return
        // A page that arrives after a tab switch is dropped, although the loading flag was already
        // cleared above.
        if (activity.currentPageType != "posts" || activity.currentContentTab != "replies") return
        if (reset) {
            activity.cachedMyPostReplies.clear()
        }
        // Only append replies whose post id is not already in the list
        val existingPostIds = activity.cachedMyPostReplies.map { it.postid }.toHashSet()
        // add returns false for ids already seen, so repeats within the page are skipped too;
        // cached [1,2] plus page [2,3,3] gives [1,2,3].
        activity.cachedMyPostReplies.addAll(page.list.filter { existingPostIds.add(it.postid) })
        activity.myPostRepliesCurrentPage = page.pageNum
        // Kept at least 1, so a page count of 0 reads as one page.
        activity.myPostRepliesTotalPages = page.pages.coerceAtLeast(1)
        activity.myOwnReplyTotal = page.total
        activity.bindMyContentStats()
        activity.bindMyPostReplyList()
        activity.hasLoadedMyPostReplies = true
    }
}
