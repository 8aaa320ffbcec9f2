/*
 * Serves as both the refresh listener and the child-scroll-up check of a swipe-refresh layout,
 * forwarding each to a static method on the fragment held here. Because both roles share one
 * fragment reference, a single instance can be registered for both hooks.
 */
package com.melvidex.bilinovel;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class RankingRefreshListener implements SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnChildScrollUpCallback {
    public final RankingFragment fragment;

    public RankingRefreshListener(RankingFragment rankingFragment) {
        this.fragment = rankingFragment;
    }

    // 检查SwipeRefreshLayout是否可以向上滚动
    @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnChildScrollUpCallback
    public boolean canChildScrollUp(SwipeRefreshLayout swipeRefreshLayout, View childView) {
        // While this returns true, the layout treats the child as still able to scroll and does
        // not start a pull-to-refresh.
        return RankingFragment.canChildScrollUp(this.fragment, swipeRefreshLayout, childView);
    }

    // 下拉刷新时的回调
    @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
    public void onRefresh() {
        RankingFragment.onSwipeRefresh(this.fragment);
    }
}
