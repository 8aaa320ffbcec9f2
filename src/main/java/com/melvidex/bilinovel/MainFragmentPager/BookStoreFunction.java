/*
 * One-argument callback that hands a loaded banner list or a load failure to BookStoreFragment's
 * static handlers and returns their result.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import java.util.List;

public final class BookStoreFunction implements functions.OneArgCallback {
    public final int i;
    public final BookStoreFragment fragment;

    public BookStoreFunction(BookStoreFragment bookStoreFragment, int i2) {
        i = i2;
        fragment = bookStoreFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        // Selector 0 expects a List and any other selector a Throwable, so the creator must pair
        // selector and argument type.
        switch (i) {
            case 0:
                return BookStoreFragment.onBannersLoaded(fragment, (List) obj);
            default:
                return BookStoreFragment.onBannerError(fragment, (Throwable) obj);
        }
    }
}
