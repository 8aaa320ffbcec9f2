/*
 * Supplier that captures a page state, an int position, a post list and the tab's view holder, and
 * calls applyAppendedPosts with them when invoked. TabPageRunnable mode 0 casts its callback to
 * this type.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import java.util.List;

public final class TabPageSupplier implements functions.ResultSupplier {
    public final QuanziFragment.TabPageState state;
    public final int position;
    /**
     * The list reference is stored as passed with no copy, so changes made to it before invoke
     * runs are seen by applyAppendedPosts.
     */
    public final List items;
    public final QuanziFragment.QuanziTabPagerAdapter.TabPageViewHolder holder;

    public TabPageSupplier(QuanziFragment.TabPageState tabPageState, int i, List list, QuanziFragment.QuanziTabPagerAdapter.TabPageViewHolder tabPageViewHolder) {
        state = tabPageState;
        position = i;
        items = list;
        holder = tabPageViewHolder;
    }

    @Override // functions.ResultSupplier
    public final Object invoke() {
        List list = items;
        QuanziFragment.QuanziTabPagerAdapter.TabPageViewHolder viewHolder = holder;
        return QuanziFragment.QuanziTabPagerAdapter.TabPageViewHolder.applyAppendedPosts(state, position, list, viewHolder);
    }
}
