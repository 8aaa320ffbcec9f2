/*
 * Runnable that calls one of three static CirclePostDetailActivity methods on the stored activity,
 * so each step can be queued wherever a Runnable is accepted.
 */
package com.melvidex.bilinovel.MainFragmentPager;

public final class CirclePostDetailRunnable implements Runnable {
    public final int mode;
    public final CirclePostDetailActivity activity;

    public CirclePostDetailRunnable(CirclePostDetailActivity circlePostDetailActivity, int i) {
        this.mode = i;
        this.activity = circlePostDetailActivity;
    }

    @Override
    public final void run() {
        // 0 calls showSoftInputForReply, 1 calls refreshRecyclerPadding, and any other value calls
        // applyMoreMenuStyle.
        switch (mode) {
            case 0:
                CirclePostDetailActivity.showSoftInputForReply(activity);
                return;
            case 1:
                CirclePostDetailActivity.refreshRecyclerPadding(activity);
                return;
            default:
                CirclePostDetailActivity.applyMoreMenuStyle(activity);
                return;
        }
    }
}
