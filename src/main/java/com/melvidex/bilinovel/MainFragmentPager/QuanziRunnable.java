/*
 * Runnable that calls one of four static QuanziFragment methods on the stored fragment, so each
 * step can be posted wherever a Runnable is accepted.
 */
package com.melvidex.bilinovel.MainFragmentPager;

public final class QuanziRunnable implements Runnable {
    public final int mode;
    public final QuanziFragment fragment;

    public QuanziRunnable(QuanziFragment quanziFragment, int i) {
        this.mode = i;
        this.fragment = quanziFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // 0 calls refreshSearchHeader, 1 onIdleRetryTimeout, 2 retryIfIdleOnResume, and any other
        // value configureRecyclerView.
        switch (mode) {
            case 0:
                QuanziFragment.refreshSearchHeader(fragment);
                return;
            case 1:
                QuanziFragment.onIdleRetryTimeout(fragment);
                return;
            case 2:
                QuanziFragment.retryIfIdleOnResume(fragment);
                return;
            default:
                QuanziFragment.configureRecyclerView(fragment);
                return;
        }
    }
}
