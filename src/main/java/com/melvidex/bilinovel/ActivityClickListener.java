/*
 * Routes a view click to one of four static click handlers, choosing it by the mode fixed at
 * construction and passing the stored supplier and the clicked view. Modes 0, 1 and 2 each select
 * their own handler, and every other value, negatives included, falls through to the tag-filter
 * handler.
 */
package com.melvidex.bilinovel;

import android.view.View;

import functions.ResultSupplier;

public final class ActivityClickListener implements View.OnClickListener {
    /**
     * Set once in the constructor and never changed, so a given instance always calls the same
     * handler.
     */
    public final int mode;
    public final ResultSupplier target;

    public ActivityClickListener(int mode, ResultSupplier resultSupplier) {
        this.mode = mode;
        this.target = resultSupplier;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                NovelInfoActivity.showBookReviewMessageClick(this.target, view);
                break;
            case 1:
                NovelReadActivity.onSelectableThemeColorClicked(this.target, view);
                break;
            case 2:
                RankingFragment.invokeChipClick(this.target, view);
                break;
            default:
                TagFilterActivity.invokeChipClick(this.target, view);
                break;
        }
    }
}
