/*
 * One callback type serves two NovelInfoActivity handlers, and the variant picks which one gets
 * the activity, the stored MultiCallback and the incoming value.
 */
package com.melvidex.bilinovel;

import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem;

public final class BookItemCallback implements functions.OneArgCallback {
    public final int variant;
    public final MultiCallback callback;
    public final NovelInfoActivity activity;

    public BookItemCallback(NovelInfoActivity novelInfoActivity, MultiCallback multiCallback, int variant) {
        this.variant = variant;
        this.activity = novelInfoActivity;
        this.callback = multiCallback;
    }

    @Override
    public final Object invoke(Object value) {
        // The value must be a BookItem on both paths. Variant 0 selects onCreateBookSelected, any
        // other value onBookLoaded, and the handler's result is returned as is.
        switch (this.variant) {
            case 0:
                return NovelInfoActivity.onCreateBookSelected(this.activity, this.callback, (BookItem) value);
            default:
                return NovelInfoActivity.onBookLoaded(this.activity, this.callback, (BookItem) value);
        }
    }
}
