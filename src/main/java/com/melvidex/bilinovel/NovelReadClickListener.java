/*
 * Click listener shared by the reading screen's controls. The variant fixed at construction
 * selects one of seventeen static NovelReadActivity handlers, and each is given the stored
 * activity and the clicked view. Variants 0 to 15 have their own cases, and 16 or any other value
 * reaches setupPageProgress, so a wrong variant still calls a handler instead of doing nothing.
 */
package com.melvidex.bilinovel;

import android.view.View;

public final class NovelReadClickListener implements android.view.View.OnClickListener {
    public final int variant;
    public final NovelReadActivity activity;

    public NovelReadClickListener(NovelReadActivity novelReadActivity, int variant) {
        this.variant = variant;
        this.activity = novelReadActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Fields are read into locals once before the switch, and each case breaks after its
        // single call.
        int variant = this.variant;
        NovelReadActivity novelReadActivity = this.activity;
        switch (variant) {
            case 0:
                NovelReadActivity.onPageClick(novelReadActivity, view);
                break;
            case 1:
                NovelReadActivity.onFontSizeClick(novelReadActivity, view);
                break;
            // Variants 2, 6, 8, 9, 11 and 12 reach separate forwarding methods with similar names.
            // Each number must stay matched to the view it was built for, because only the number
            // decides the target.
            case 2:
                NovelReadActivity.onCreateClickForwarder(novelReadActivity, view);
                break;
            case 3:
                NovelReadActivity.onMenuClick(novelReadActivity, view);
                break;
            case 4:
                NovelReadActivity.onProgressClick(novelReadActivity, view);
                break;
            case 5:
                NovelReadActivity.onBrightnessClick(novelReadActivity, view);
                break;
            case 6:
                NovelReadActivity.handleOnCreateClick(novelReadActivity, view);
                break;
            case 7:
                NovelReadActivity.onCatalogClick(novelReadActivity, view);
                break;
            case 8:
                NovelReadActivity.forwardOnCreate28Click(novelReadActivity, view);
                break;
            case 9:
                NovelReadActivity.dispatchCreateSecondClick(novelReadActivity, view);
                break;
            case 10:
                NovelReadActivity.onNightModeClick(novelReadActivity, view);
                break;
            case 11:
                NovelReadActivity.onCreateViewClicked(novelReadActivity, view);
                break;
            case 12:
                NovelReadActivity.dispatchCreateClick(novelReadActivity, view);
                break;
            case 13:
                NovelReadActivity.showCustomThemeDialog(novelReadActivity, view);
                break;
            case 14:
                NovelReadActivity.onAutoPageClick(novelReadActivity, view);
                break;
            case 15:
                NovelReadActivity.onLockClick(novelReadActivity, view);
                break;
            // Reached by variant 16 and by every value outside 0 to 15.
            default:
                NovelReadActivity.setupPageProgress(novelReadActivity, view);
                break;
        }
    }
}
