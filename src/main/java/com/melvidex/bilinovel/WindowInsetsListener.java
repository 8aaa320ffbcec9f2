/*
 * Insets listener that holds a base padding value and forwards each insets dispatch to the ranking
 * or tag-filter screen's applyInsetPadding.
 */
package com.melvidex.bilinovel;

import android.view.View;
import android.view.WindowInsets;

public final class WindowInsetsListener implements android.view.View.OnApplyWindowInsetsListener {
    public final int variant;
    public final int basePadding;

    public WindowInsetsListener(int basePadding, int variant) {
        this.variant = variant;
        this.basePadding = basePadding;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        // The returned WindowInsets goes back to the view system. Variant 0 uses RankingFragment's
        // helper, and any other value uses TagFilterActivity's.
        switch (this.variant) {
            case 0:
                return RankingFragment.applyInsetPadding(this.basePadding, view, windowInsets);
            default:
                return TagFilterActivity.applyInsetPadding(this.basePadding, view, windowInsets);
        }
    }
}
