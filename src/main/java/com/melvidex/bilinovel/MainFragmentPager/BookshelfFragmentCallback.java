/*
 * Forwards a single-argument invoke to one of four static BookshelfFragment handlers chosen by
 * kind, casting the argument to the type that handler takes and returning its result.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem;

/**
 * Single-argument callback that forwards to a BookshelfFragment handler chosen by {@code kind}.
 */
public final class BookshelfFragmentCallback implements w3.l_2 {
    public final /* synthetic */ int kind;
    public final BookshelfFragment fragment;

    public /* synthetic */ BookshelfFragmentCallback(BookshelfFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return BookshelfFragment.onBookshelfItemSelected(this.fragment, (BookshelfItem) obj);
            case 1:
                // The Integer stays boxed, so a null argument reaches onIndexSelected as null
                // rather than failing here.
                return BookshelfFragment.onIndexSelected(this.fragment, (Integer) obj);
            case 2:
                return BookshelfFragment.handleLoadFailure(this.fragment, (Throwable) obj);
            // Every kind above 2 shares this failure path.
            default:
                return BookshelfFragment.handleActionFailure(this.fragment, (Throwable) obj);
        }
    }
}
