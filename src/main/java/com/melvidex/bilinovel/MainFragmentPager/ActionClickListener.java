/*
 * Click listener that passes the clicked view and a stored no-argument callback to one of two
 * static handlers, picked by the integer fixed at construction.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int i;
    public final functions.ResultSupplier callback;

    public ActionClickListener(int i2, functions.ResultSupplier resultSupplier) {
        i = i2;
        callback = resultSupplier;
    }

    @Override
    public final void onClick(View view) {
        // Only 0 reaches BookStoreFragment.onActionClick; any other value, negatives included,
        // goes to the post detail sheet handler.
        switch (i) {
            case 0:
                BookStoreFragment.onActionClick(callback, view);
                return;
            default:
                CirclePostDetailActivity.onSheetActionClick(callback, view);
                return;
        }
    }
}
