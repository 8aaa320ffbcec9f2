/*
 * Function object that forwards a comment to the controller's loadReplies, for use as a
 * one-argument callback.
 */
package com.melvidex.bilinovel.NovelRead

private class LoadRepliesAdapter(controller: ChapterCommentPageController) : (ChapterCommentItem) -> Unit {
    private val controller = controller

    override fun invoke(item: ChapterCommentItem) {
        controller.loadReplies(item)
    }
}
