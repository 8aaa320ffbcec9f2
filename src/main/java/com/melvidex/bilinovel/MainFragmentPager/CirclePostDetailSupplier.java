/*
 * No-argument supplier that runs one of seven static CirclePostDetailActivity methods on the
 * stored activity and returns the result, so an action can be held as a ResultSupplier value and
 * run later.
 */
package com.melvidex.bilinovel.MainFragmentPager;

public final class CirclePostDetailSupplier implements functions.ResultSupplier {
    public final int mode;
    public final CirclePostDetailActivity activity;

    public CirclePostDetailSupplier(CirclePostDetailActivity circlePostDetailActivity, int i) {
        this.mode = i;
        this.activity = circlePostDetailActivity;
    }

    @Override
    public final Object invoke() {
        // 0 calls onAddImageClick, 1 onTopicLikeClick, 2 onTopicDislikeClick, 3
        // createTopicManagementUi, 4 onDeleteTopicRequested, 5 createReplyManagementUi; any value
        // above 5 or below 0 calls createOwnerDeletionUi.
        switch (mode) {
            case 0:
                return CirclePostDetailActivity.onAddImageClick(activity);
            case 1:
                return CirclePostDetailActivity.onTopicLikeClick(activity);
            case 2:
                return CirclePostDetailActivity.onTopicDislikeClick(activity);
            case 3:
                return CirclePostDetailActivity.createTopicManagementUi(activity);
            case 4:
                return CirclePostDetailActivity.onDeleteTopicRequested(activity);
            case 5:
                return CirclePostDetailActivity.createReplyManagementUi(activity);
            default:
                return CirclePostDetailActivity.createOwnerDeletionUi(activity);
        }
    }
}
