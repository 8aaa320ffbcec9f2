/*
 * Adapts a two-argument function into a like handler on ChapterCommentPageController, taking a
 * ChapterCommentItem and its Integer position. Action 0 calls the like-action handler, and every
 * other action calls the like-click handler.
 */
package com.melvidex.bilinovel.NovelRead;

import w3.Function2;

public final class ChapterCommentPageBiFunction implements Function2 {

    // Selects which controller handler this function forwards to.
    public final int action;

    public final ChapterCommentPageController controller;

    public ChapterCommentPageBiFunction(ChapterCommentPageController chapterCommentPageController, int action) {
        this.action = action;
        this.controller = chapterCommentPageController;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        int action = this.action;
        // Both casts and the unboxing run before the switch, so a wrong type or a null position
        // fails whatever the action.
        ChapterCommentItem chapterCommentItem = (ChapterCommentItem) first;
        int position = (Integer) second;
        switch (action) {
            case 0:
                return ChapterCommentPageController.onAdapterLikeAction(this.controller, chapterCommentItem, position);
            default:
                return ChapterCommentPageController.onAdapterLikeClick(this.controller, chapterCommentItem, position);
        }
    }
}
