/*
 * One click listener class for the detail screen. Each instance binds a NovelInfoActivity and a
 * variant, and onClick forwards the activity and the clicked view to the static handler that the
 * variant selects. Variants 0 to 11 each have their own case, and 12 or any other value goes to
 * the default, so an unexpected number still calls a handler instead of being ignored.
 */
package com.melvidex.bilinovel;

import android.view.View;

public final class NovelInfoClickListener implements android.view.View.OnClickListener {
    public final int variant;
    public final NovelInfoActivity activity;

    public NovelInfoClickListener(NovelInfoActivity novelInfoActivity, int variant) {
        this.variant = variant;
        this.activity = novelInfoActivity;
    }

    @Override
    public final void onClick(View view) {
        // Each case returns right after its call, so exactly one handler runs per click.
        switch (this.variant) {
            case 0:
                NovelInfoActivity.onSetupDetailActionClick(this.activity, view);
                return;
            case 1:
                NovelInfoActivity.openSearch(this.activity, view);
                return;
            case 2:
                NovelInfoActivity.onFooterClick(this.activity, view);
                return;
            case 3:
                NovelInfoActivity.onDetailActionClick2(this.activity, view);
                return;
            case 4:
                NovelInfoActivity.onSetupDetailClick(this.activity, view);
                return;
            case 5:
                NovelInfoActivity.onDetailActionClick(this.activity, view);
                return;
            case 6:
                NovelInfoActivity.onRecommendationRetryClick(this.activity, view);
                return;
            // Variants 7 and 8 reach two different back handlers, so the number a view is built
            // with decides which one it gets.
            case 7:
                NovelInfoActivity.onBackClick2(this.activity, view);
                return;
            case 8:
                NovelInfoActivity.onBackClick(this.activity, view);
                return;
            case 9:
                NovelInfoActivity.toggleBookcase(this.activity, view);
                return;
            case 10:
                NovelInfoActivity.onToolbarButtonClick(this.activity, view);
                return;
            case 11:
                NovelInfoActivity.onCreateClick(this.activity, view);
                return;
            // Reached by variant 12 and by every value outside 0 to 11.
            default:
                NovelInfoActivity.onCreateBackClick(this.activity, view);
                return;
        }
    }
}
