/*
 * Click listener for three search-screen controls, with each instance storing a SearchActivity and
 * a variant.
 */
package com.melvidex.bilinovel;

import android.view.View;

public final class SearchClickListener implements android.view.View.OnClickListener {
    public final int variant;
    public final SearchActivity activity;

    public SearchClickListener(SearchActivity searchActivity, int variant) {
        this.variant = variant;
        this.activity = searchActivity;
    }

    @Override
    public final void onClick(View view) {
        // Each case returns after one call: 0 goes to onSearchClick, 1 to onClearClick, and 2 or
        // any other value to onBackClick.
        switch (this.variant) {
            case 0:
                SearchActivity.onSearchClick(this.activity, view);
                return;
            case 1:
                SearchActivity.onClearClick(this.activity, view);
                return;
            default:
                SearchActivity.onBackClick(this.activity, view);
                return;
        }
    }
}
