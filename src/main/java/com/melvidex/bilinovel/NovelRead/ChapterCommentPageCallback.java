/*
 * Funnels six one-argument callbacks into static handlers on a ChapterCommentPageController. The
 * action code decides both the handler and how the single argument is cast. Codes 0, 1 and 4
 * expect a Boolean, 2 a ReplyDeletionResult, and 3 a ChapterCommentItem. Any other code expects a
 * View and checks it with the gesture detector's isNotCommentRecyclerView helper. Whatever the
 * handler returns is passed back to the caller unchanged.
 */
package com.melvidex.bilinovel.NovelRead;

import android.view.View;

import com.melvidex.bilinovel.utlis.ReplyDeletionResult;

public final class ChapterCommentPageCallback implements w3.OneArgCallback {

    // Selects which controller handler this callback forwards to.
    public final int action;

    public final ChapterCommentPageController controller;

    public ChapterCommentPageCallback(ChapterCommentPageController chapterCommentPageController, int action) {
        this.action = action;
        this.controller = chapterCommentPageController;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.action) {
            // Boolean unboxing here and in cases 1 and 4 throws NullPointerException on a null
            // value.
            case 0:
                boolean posted = (Boolean) value;
                return ChapterCommentPageController.onNewCommentFinished(this.controller, posted);
            case 1:
                boolean replied = (Boolean) value;
                return ChapterCommentPageController.onInlineReplyFinished(this.controller, replied);
            case 2:
                return ChapterCommentPageController.onReplyDeleted(this.controller, (ReplyDeletionResult) value);
            case 3:
                return ChapterCommentPageController.onAdapterUserClick(this.controller, (ChapterCommentItem) value);
            case 4:
                boolean visible = (Boolean) value;
                return ChapterCommentPageController.onComposerVisibilityChanged(this.controller, visible);
            // Every code outside 0 to 4 lands here.
            default:
                return ChapterCommentPageController$gestureDetector$1.isNotCommentRecyclerView(this.controller, (View) value);
        }
    }
}
