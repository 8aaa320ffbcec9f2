/*
 * Handles a failed review-replies load: clears the loading flag if this load still owns the token,
 * and shows an error only on the replies tab with nothing cached.
 */
package com.melvidex.bilinovel.User

internal fun UserMenuPageActivity.showMyReviewRepliesLoadErrorIfEmpty(loadToken: Int) {
    if (myReviewRepliesLoadToken == loadToken) {
        myReviewRepliesLoading = false
    }
    if (!isFinishing && !isDestroyed &&
        currentPageType == "reviews" &&
        currentContentTab == "replies" &&
        cachedMyReviewReplies.isEmpty()
    ) {
        bindMessageError("\u56DE\u590D\u52A0\u8F7D\u5931\u8D25\uFF0C\u8BF7\u7A0D\u540E\u91CD\u8BD5")
    }
}
