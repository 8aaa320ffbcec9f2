/*
 * One-argument callback that opens a post for the stored QuanziFragment, given either a feed item
 * or a post id, through static TabPageViewHolder methods.
 */
package com.melvidex.bilinovel.MainFragmentPager;

public final class TabPageFunction implements functions.OneArgCallback {
    public final int i;
    public final QuanziFragment fragment;

    public TabPageFunction(QuanziFragment quanziFragment, int i2) {
        i = i2;
        fragment = quanziFragment;
    }

    @Override
    public final Object invoke(Object obj) {
        // 0 expects a CircleFeedItem; any other value unboxes a Long id, so a null argument throws
        // NullPointerException.
        switch (i) {
            case 0:
                return QuanziFragment.QuanziTabPagerAdapter.TabPageViewHolder.openPostItem(fragment, (CircleFeedItem) obj);
            default:
                return QuanziFragment.QuanziTabPagerAdapter.TabPageViewHolder.openPostById(fragment, ((Long) obj).longValue());
        }
    }
}
