/*
 * Function object that hands a comment, the reply text and a position unchanged to the
 * controller's submitInlineReply.
 */
package com.melvidex.bilinovel.NovelRead

private class SubmitInlineReplyAdapter(controller: ChapterCommentPageController) : (ChapterCommentItem, String, Int) -> Unit {
    private val controller = controller

    override fun invoke(item: ChapterCommentItem, text: String, position: Int) {
        controller.submitInlineReply(item, text, position)
    }
}
