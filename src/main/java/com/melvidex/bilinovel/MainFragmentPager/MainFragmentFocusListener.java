/*
 * Passes a view's focus change, with the view and whether it gained focus, to the search focus
 * handler of either BookshelfFragment or QuanziFragment depending on kind.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * OnFocusChangeListener bridge for MainFragmentPager fragments.
 */
public final class MainFragmentFocusListener implements View.OnFocusChangeListener {
    public final /* synthetic */ int kind;
    public final Fragment fragment;

    /**
     * The kind comes before the fragment here, so the argument order differs from the other
     * listeners in this package.
     */
    public /* synthetic */ MainFragmentFocusListener(int kind, Fragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onFocusChange(View view, boolean z) {
        switch (this.kind) {
            case 0:
                BookshelfFragment.onSearchFocusChanged((BookshelfFragment) this.fragment, view, z);
                return;
            default:
                QuanziFragment.onSearchFocusChanged((QuanziFragment) this.fragment, view, z);
                return;
        }
    }
}
