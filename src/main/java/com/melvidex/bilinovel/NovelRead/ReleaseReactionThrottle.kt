/*
 * Frees the given key in the controller's reaction throttle.
 */
package com.melvidex.bilinovel.NovelRead

internal fun ChapterCommentPageController.releaseReaction(key: String) {
    this@releaseReaction.reactionThrottle.release(key)
}
