/*
 * Forwards one untyped callback argument to a BookReviewDetailActivity handler and returns the
 * handler's result. The selector also decides how the argument is cast or unboxed.
 */
package com.melvidex.bilinovel.NovelInfo;

import com.melvidex.bilinovel.utlis.ReplyDeletionResult;

import w3.OneArgCallback;

public final class ReviewDetailCallback implements OneArgCallback {
    // selects which call the argument is forwarded to
    public final int id;
    public final BookReviewDetailActivity activity;

    public ReviewDetailCallback(final BookReviewDetailActivity activity, final int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final Object invoke(final Object o) {
        final int id = this.id;
        switch (id) {
            // Any id outside 0 to 7 treats the argument as a Long reply id to jump to. Unboxing
            // means a null argument throws NullPointerException.
            default: {
                return BookReviewDetailActivity.onJumpToReply(this.activity, ((Long) o).longValue());
            }
            case 7: {
                return BookReviewDetailActivity.onReplyClicked(this.activity, (BookReplyItem) o);
            }
            case 6: {
                return BookReviewDetailActivity.onOwnerDeletionFinished(this.activity, (ReplyDeletionResult) o);
            }
            case 5: {
                // Ids 0 and 5 unbox a Boolean, and id 4 unboxes a Long, so these three also reject
                // null.
                return BookReviewDetailActivity.onTopicManagementResult(this.activity, ((Boolean) o).booleanValue());
            }
            case 4: {
                return BookReviewDetailActivity.onReplyManagementChanged(this.activity, ((Long) o).longValue());
            }
            case 3: {
                // Id 3 returns the activity's answer about whether the reply can be managed,
                // rather than performing an action.
                return BookReviewDetailActivity.canManageReply(this.activity, (BookReplyItem) o);
            }
            case 2: {
                return BookReviewDetailActivity.onReplyBadClicked(this.activity, (BookReplyItem) o);
            }
            case 1: {
                return BookReviewDetailActivity.onReplyLikeClicked(this.activity, (BookReplyItem) o);
            }
            case 0: {
                return BookReviewDetailActivity.onComposerVisibilityChanged(this.activity, ((Boolean) o).booleanValue());
            }
        }
    }
}
