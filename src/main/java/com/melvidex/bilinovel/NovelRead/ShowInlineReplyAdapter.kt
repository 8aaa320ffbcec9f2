/*
 * Function object that forwards a comment to the controller's showInlineReply, for use as a
 * callback.
 */
package com.melvidex.bilinovel.NovelRead

private class ShowInlineReplyAdapter(controller: ChapterCommentPageController) : (ChapterCommentItem) -> Unit {
    private val controller = controller

    override fun invoke(item: ChapterCommentItem) {
        controller.showInlineReply(item)
    }
}
