/*
 * One-argument callback that routes an event to one of eleven static CirclePostDetailActivity
 * methods, picked by the mode fixed at construction, and returns that method's result. The
 * expected argument type varies by mode: Boolean for 0 and 1, Integer for 2, a reply item for 3,
 * 5, 6 and 8, Long for 4 and 9, CharSequence for 7, and a ReplyDeletionResult otherwise.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import com.melvidex.bilinovel.utlis.ReplyDeletionResult;

public final class CirclePostDetailFunction implements functions.OneArgCallback {
    public final int mode;
    public final CirclePostDetailActivity activity;

    public CirclePostDetailFunction(CirclePostDetailActivity circlePostDetailActivity, int i) {
        this.mode = i;
        this.activity = circlePostDetailActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        // Modes that unbox a Boolean, Integer or Long throw NullPointerException on a null
        // argument, and any wrongly typed argument throws ClassCastException.
        switch (mode) {
            case 0:
                return CirclePostDetailActivity.onTopicManagementChanged(activity, ((Boolean) obj).booleanValue());
            case 1:
                return CirclePostDetailActivity.onComposerVisibilityChanged(activity, ((Boolean) obj).booleanValue());
            case 2:
                return CirclePostDetailActivity.removeImageAt(activity, ((Integer) obj).intValue());
            case 3:
                return CirclePostDetailActivity.onReplyClick(activity, (CircleReplyItem) obj);
            case 4:
                return CirclePostDetailActivity.onJumpToReply(activity, ((Long) obj).longValue());
            case 5:
                return CirclePostDetailActivity.onReplyLikeClick(activity, (CircleReplyItem) obj);
            case 6:
                return CirclePostDetailActivity.onReplyDislikeClick(activity, (CircleReplyItem) obj);
            case 7:
                return CirclePostDetailActivity.onTextCopyRequested(activity, (CharSequence) obj);
            case 8:
                return CirclePostDetailActivity.canOperateReply(activity, (CircleReplyItem) obj);
            case 9:
                return CirclePostDetailActivity.onReplyDeleted(activity, ((Long) obj).longValue());
            // Every mode outside 0 to 9, negatives included, lands here.
            default:
                return CirclePostDetailActivity.onOwnerDeleted(activity, (ReplyDeletionResult) obj);
        }
    }
}
