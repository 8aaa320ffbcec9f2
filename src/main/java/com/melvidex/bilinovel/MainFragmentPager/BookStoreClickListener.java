/*
 * Click listener that casts its stored target to the type its selector expects and forwards the
 * clicked view to the matching static handler.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.View;

public final class BookStoreClickListener implements View.OnClickListener {
    public final int i;
    public final Object target;

    public BookStoreClickListener(Object object, int i2) {
        i = i2;
        target = object;
    }

    @Override
    public final void onClick(View view) {
        // Selectors 0 and 1 need a BookStoreFragment target and any other value needs a
        // CircleComposerImageAdapter; a mismatched target fails with ClassCastException only when
        // clicked.
        switch (i) {
            case 0:
                BookStoreFragment.onFilterClick((BookStoreFragment) target, view);
                return;
            case 1:
                BookStoreFragment.onSearchClick((BookStoreFragment) target, view);
                return;
            default:
                CircleComposerImageAdapter.AddHolder.onAddClicked((CircleComposerImageAdapter) target, view);
                return;
        }
    }
}
