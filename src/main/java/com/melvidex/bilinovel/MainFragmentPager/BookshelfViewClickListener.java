/*
 * Routes a view click to one of three static BookshelfFragment handlers chosen by kind, passing
 * the fragment and the clicked view.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.View;

/**
 * OnClickListener bridge for BookshelfFragment views.
 */
public final class BookshelfViewClickListener implements View.OnClickListener {
    public final /* synthetic */ int kind;
    public final BookshelfFragment fragment;

    public /* synthetic */ BookshelfViewClickListener(BookshelfFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                BookshelfFragment.onEditModeClick(this.fragment, view);
                return;
            case 1:
                BookshelfFragment.onSearchClearClick(this.fragment, view);
                return;
            // Kind 2 and any other value outside 0 and 1 open the sort handler.
            default:
                BookshelfFragment.onSortClick(this.fragment, view);
                return;
        }
    }
}
