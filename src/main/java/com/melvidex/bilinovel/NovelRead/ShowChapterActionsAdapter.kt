/*
 * Function object that passes a comment and its triggering view to the controller's
 * showChapterActions, for use as a two-argument callback.
 */
package com.melvidex.bilinovel.NovelRead

import android.view.View

private class ShowChapterActionsAdapter(controller: ChapterCommentPageController) : (ChapterCommentItem, View) -> Unit {
    private val controller = controller

    override fun invoke(item: ChapterCommentItem, view: View) {
        controller.showChapterActions(item, view)
    }
}
