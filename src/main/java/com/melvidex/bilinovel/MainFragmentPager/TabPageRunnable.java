/*
 * Runnable that carries a tab page holder, the fragment, the page state and a prepared supplier,
 * and when run hands all four to the holder's runAppendIfSameTab or runRefreshIfSameTab method.
 * Mode 0 needs a TabPageSupplier and any other mode a TabPageDetailSupplier; the cast happens in
 * run, so a mismatched supplier throws ClassCastException only then.
 */
package com.melvidex.bilinovel.MainFragmentPager;

public final class TabPageRunnable implements Runnable {
    public final int i;
    public final QuanziFragment.QuanziTabPagerAdapter.TabPageViewHolder holder;
    public final QuanziFragment fragment;
    public final QuanziFragment.TabPageState state;
    /**
     * Typed as the general ResultSupplier so one field serves both modes; run narrows it to the
     * concrete supplier.
     */
    public final functions.ResultSupplier callback;

    public TabPageRunnable(QuanziFragment.QuanziTabPagerAdapter.TabPageViewHolder holder, QuanziFragment fragment, QuanziFragment.TabPageState state, functions.ResultSupplier callback, int i) {
        this.i = i;
        this.holder = holder;
        this.fragment = fragment;
        this.state = state;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (i) {
            case 0:
                QuanziFragment.QuanziTabPagerAdapter.TabPageViewHolder.runAppendIfSameTab(holder, fragment, state, (TabPageSupplier) callback);
                return;
            default:
                QuanziFragment.QuanziTabPagerAdapter.TabPageViewHolder.runRefreshIfSameTab(holder, fragment, state, (TabPageDetailSupplier) callback);
                return;
        }
    }
}
