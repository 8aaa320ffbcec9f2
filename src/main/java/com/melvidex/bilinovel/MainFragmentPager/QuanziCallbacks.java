/*
 * One object that lets a QuanziFragment act as a SwipeRefreshLayout refresh listener, its child
 * scroll-up check and an activity result callback. Each call is forwarded to a static
 * QuanziFragment method with the stored fragment as first argument.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class QuanziCallbacks implements SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnChildScrollUpCallback, ActivityResultCallback {
    public final QuanziFragment fragment;

    public QuanziCallbacks(QuanziFragment quanziFragment) {
        this.fragment = quanziFragment;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public final void onActivityResult(Object obj) {
        QuanziFragment.onPublishResult(this.fragment, (ActivityResult) obj);
    }

    @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnChildScrollUpCallback
    public final boolean canChildScrollUp(SwipeRefreshLayout parent, View view) {
        return QuanziFragment.canChildScrollUp(this.fragment, parent, view);
    }

    @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
    public final void onRefresh() {
        QuanziFragment.onSwipeRefresh(this.fragment);
    }
}
