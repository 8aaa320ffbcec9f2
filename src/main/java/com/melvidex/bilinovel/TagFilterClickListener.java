/*
 * Click listener for the tag-filter screen's controls. Each instance stores the activity and a
 * variant that selects one of seven static handlers, which receive the activity and the clicked
 * view.
 */
package com.melvidex.bilinovel;

import android.view.View;

public final class TagFilterClickListener implements android.view.View.OnClickListener {
    public final int variant;
    public final TagFilterActivity activity;

    public TagFilterClickListener(TagFilterActivity tagFilterActivity, int variant) {
        this.variant = variant;
        this.activity = tagFilterActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int variant = this.variant;
        TagFilterActivity tagFilterActivity = this.activity;
        // Variants 0 to 5 are explicit, and 6 or any other value runs onApplyFiltersClick.
        switch (variant) {
            case 0:
                TagFilterActivity.onDrawerOverlayClick(tagFilterActivity, view);
                break;
            // Variants 0 and 4 reach two different drawer methods, so the number used must match
            // the view.
            case 1:
                TagFilterActivity.onBackPressedClick(tagFilterActivity, view);
                break;
            case 2:
                TagFilterActivity.onMoreTagsClick(tagFilterActivity, view);
                break;
            case 3:
                TagFilterActivity.onTagMatchModeClick(tagFilterActivity, view);
                break;
            case 4:
                TagFilterActivity.onCloseDrawerClick(tagFilterActivity, view);
                break;
            case 5:
                TagFilterActivity.onResetFiltersClick(tagFilterActivity, view);
                break;
            default:
                TagFilterActivity.onApplyFiltersClick(tagFilterActivity, view);
                break;
        }
    }
}
