/*
 * Click listener that forwards each click, with its view, to one of four static QuanziFragment
 * handlers picked by the constructor's integer.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.View;

public final class QuanziClickListener implements View.OnClickListener {
    public final int i;
    public final QuanziFragment fragment;

    public QuanziClickListener(QuanziFragment quanziFragment, int i2) {
        i = i2;
        fragment = quanziFragment;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // 0 calls onPublishClick, 1 clearSearchText, 2 onSearchBarClick, and any other value
        // onSearchSubmitClick.
        switch (i) {
            case 0:
                QuanziFragment.onPublishClick(fragment, view);
                return;
            case 1:
                QuanziFragment.clearSearchText(fragment, view);
                return;
            case 2:
                QuanziFragment.onSearchBarClick(fragment, view);
                return;
            default:
                QuanziFragment.onSearchSubmitClick(fragment, view);
                return;
        }
    }
}
