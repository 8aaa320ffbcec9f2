/*
 * Ends a failed load of the user's post replies: it clears the loading flag only if this job's
 * token is still current. It shows an error only when the replies tab of the posts page is open
 * with nothing cached.
 */
package com.melvidex.bilinovel.User

internal class MyPostRepliesErrorJob(
    private val activity: UserMenuPageActivity,
    private val loadToken: Int
) {
    suspend fun run() {
        if (activity.myPostRepliesLoadToken == loadToken) {
            activity.myPostRepliesLoading = false
        }
        if (
            !activity.isFinishing &&
            !activity.isDestroyed &&
            activity.currentPageType == "posts" &&
            activity.currentContentTab == "replies" &&
            activity.cachedMyPostReplies.isEmpty()
        ) {
            activity.bindMessageError("回复加载失败，请稍后重试")
        }
    }
}
