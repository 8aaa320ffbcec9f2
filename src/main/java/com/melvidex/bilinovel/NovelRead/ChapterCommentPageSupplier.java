/*
 * Wraps a deferred, argument-free action on one ChapterCommentItem for a
 * ChapterCommentPageController. Action 0 opens the comment editor, and any other action asks for
 * delete confirmation. The item is bound at construction, so the supplier acts on that item
 * whenever it is invoked.
 */
package com.melvidex.bilinovel.NovelRead;

import w3.ResultSupplier;

public final class ChapterCommentPageSupplier implements ResultSupplier {

    // Selects which controller handler this supplier forwards to.
    public final int action;

    public final ChapterCommentPageController controller;
    /**
     * Never reassigned; invoke passes exactly this reference to either handler.
     */
    public final ChapterCommentItem item;

    public ChapterCommentPageSupplier(ChapterCommentPageController chapterCommentPageController, ChapterCommentItem chapterCommentItem, int action) {
        this.action = action;
        this.controller = chapterCommentPageController;
        this.item = chapterCommentItem;
    }

    @Override
    public final Object invoke() {
        switch (this.action) {
            case 0:
                return ChapterCommentPageController.openCommentEditor(this.controller, this.item);
            default:
                return ChapterCommentPageController.confirmCommentDelete(this.controller, this.item);
        }
    }
}
