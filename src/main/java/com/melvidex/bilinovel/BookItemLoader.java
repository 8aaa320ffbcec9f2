/*
 * Holds an activity, a callback and a BookItem until invoke runs, then passes them to one of three
 * NovelInfoActivity handlers chosen by variant. invoke returns whatever that handler returns.
 */
package com.melvidex.bilinovel;

import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem;

public final class BookItemLoader implements functions.ResultSupplier {
    public final int variant;
    public final BookItem item;
    public final NovelInfoActivity activity;
    public final functions.OneArgCallback callback;

    public BookItemLoader(NovelInfoActivity novelInfoActivity, functions.OneArgCallback oneArgCallback, BookItem bookItem, int variant) {
        this.variant = variant;
        this.activity = novelInfoActivity;
        this.callback = oneArgCallback;
        this.item = bookItem;
    }

    @Override
    public final Object invoke() {
        // Variants 0 and 1 are explicit, and 2 or any other value falls through to
        // onCreateBookLoaded. Each handler receives the arguments in activity, callback, item
        // order.
        switch (this.variant) {
            case 0:
                return NovelInfoActivity.onCreateItemSelected(this.activity, this.callback, this.item);
            case 1:
                return NovelInfoActivity.onBookItemBound(this.activity, this.callback, this.item);
            default:
                return NovelInfoActivity.onCreateBookLoaded(this.activity, this.callback, this.item);
        }
    }
}
