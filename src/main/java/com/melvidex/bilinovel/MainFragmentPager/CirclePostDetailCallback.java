/*
 * Holds one CirclePostDetailActivity and serves as its pull-to-refresh, menu-item, activity-result
 * and four-argument user callbacks. Each one forwards straight to a static activity method, with
 * the activity as the first argument.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.MenuItem;

import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import k.h1_2;

/**
 * Method-reference bridge for CirclePostDetailActivity.
 * <p>Implements multiple callback interfaces with the activity instance
 * captured in a single {@code activity} field.
 */
public final class CirclePostDetailCallback implements SwipeRefreshLayout.OnRefreshListener, h1_2, w3.r_2, ActivityResultCallback {
    public final CirclePostDetailActivity activity;

    public CirclePostDetailCallback(CirclePostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object obj) {
        // The result is cast to a raw List, so its element type is not checked here.
        CirclePostDetailActivity.onImagesPicked(this.activity, (List) obj);
    }

    @Override
    public j3.i_2 b(Long id, String name, Integer index, String tag) {
        // Unboxing the Long means a null id throws NullPointerException before onUserClick runs.
        long userId = id;
        return CirclePostDetailActivity.onUserClick(this.activity, userId, name, index, tag);
    }

    @Override
    public void onRefresh() {
        CirclePostDetailActivity.onRefreshRequested(this.activity);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        return CirclePostDetailActivity.onToolbarMenuItem(this.activity, menuItem);
    }
}
