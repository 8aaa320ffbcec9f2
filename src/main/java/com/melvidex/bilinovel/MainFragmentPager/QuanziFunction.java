/*
 * One-argument callback whose stored target has a different type for each mode; it casts the
 * target and argument and forwards them to a static method in one of three classes, returning its
 * result.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem;

import java.util.Map;

public final class QuanziFunction implements functions.OneArgCallback {
    public final int i;
    public final Object target;

    public QuanziFunction(Object object, int i) {
        this.i = i;
        this.target = object;
    }

    @Override
    public final Object invoke(Object obj) {
        // Mode 0: target is another OneArgCallback and argument a Long; 1: a TabPageViewHolder and
        // a Map.Entry; 2: two BookshelfItems; any other value: a CirclePublishActivity and an
        // Integer.
        switch (i) {
            case 0:
                return QuanziFragment.QuanziPostAdapter.invokePostLinkClick((functions.OneArgCallback) target, ((Long) obj).longValue());
            case 1:
                return QuanziFragment.QuanziTabPagerAdapter.matchesHolder((QuanziFragment.QuanziTabPagerAdapter.TabPageViewHolder) target, (Map.Entry) obj);
            case 2:
                return BookshelfFragment.isSameBook((BookshelfItem) target, (BookshelfItem) obj);
            default:
                return CirclePublishActivity.onSelectedImageRemoved((CirclePublishActivity) target, ((Integer) obj).intValue());
        }
    }
}
