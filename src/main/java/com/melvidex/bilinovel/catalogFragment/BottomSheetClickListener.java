/*
 * Routes clicks on a BottomSheetFragment's views to one of its two static handlers. Kind 0 goes to
 * onBackRowClick and any other kind to onReturnClick, with the fragment and the clicked view
 * passed along.
 */
package com.melvidex.bilinovel.catalogFragment;

import android.view.View;

public final class BottomSheetClickListener implements View.OnClickListener {
    public final BottomSheetFragment fragment;
    public final int kind;

    public BottomSheetClickListener(BottomSheetFragment bottomSheetFragment, int i) {
        this.kind = i;
        this.fragment = bottomSheetFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                BottomSheetFragment.onBackRowClick(this.fragment, view);
                return;
            default:
                BottomSheetFragment.onReturnClick(this.fragment, view);
                return;
        }
    }
}
