/*
 * Forwards a view click to one of five static CirclePostDetailActivity handlers picked by kind,
 * passing the activity and the clicked view. One activity can back several buttons through
 * separate instances that carry different kinds.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.View;

/**
 * OnClickListener bridge for CirclePostDetailActivity.
 */
public final class CirclePostDetailClickListener implements View.OnClickListener {
    public final /* synthetic */ int kind;
    public final CirclePostDetailActivity activity;

    public /* synthetic */ CirclePostDetailClickListener(CirclePostDetailActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                CirclePostDetailActivity.onSubmitClick(this.activity, view);
                return;
            case 1:
                CirclePostDetailActivity.onReplyInputClick(this.activity, view);
                return;
            case 2:
                CirclePostDetailActivity.onImageToolClick(this.activity, view);
                return;
            case 3:
                CirclePostDetailActivity.onBackClick(this.activity, view);
                return;
            // Kinds above 3, and negative kinds, all run onMoreClick.
            default:
                CirclePostDetailActivity.onMoreClick(this.activity, view);
                return;
        }
    }
}
