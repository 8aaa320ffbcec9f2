/*
 * Shows a posts load error only when nothing is cached, so posts already shown stay visible.
 */
package com.melvidex.bilinovel.User

internal fun UserMenuPageActivity.showMyPostsLoadErrorIfEmpty() {
    if (!isFinishing && !isDestroyed && cachedMyPosts.isEmpty()) {
        bindMessageError("\u5E16\u5B50\u52A0\u8F7D\u5931\u8D25\uFF0C\u8BF7\u7A0D\u540E\u91CD\u8BD5")
    }
}
