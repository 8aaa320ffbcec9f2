/*
 * Shows a reviews load error only when no reviews are cached and the activity is still alive.
 */
package com.melvidex.bilinovel.User

internal fun UserMenuPageActivity.showMyReviewsLoadErrorIfEmpty() {
    if (!isFinishing && !isDestroyed && cachedMyReviews.isEmpty()) {
        bindMessageError("\u4E66\u8BC4\u52A0\u8F7D\u5931\u8D25\uFF0C\u8BF7\u7A0D\u540E\u91CD\u8BD5")
    }
}
