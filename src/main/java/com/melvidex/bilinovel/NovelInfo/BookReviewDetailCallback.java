/*
 * Bridges four framework callback interfaces to static handlers on one BookReviewDetailActivity.
 * An activity result, a pull-to-refresh, a menu item click and a four-argument user click each
 * forward the held activity plus their arguments. One instance can therefore be registered in all
 * four roles, and it keeps no state beyond the activity reference.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.MenuItem;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import j3.Unit;

import k.MenuItemClickCallback;

public final class BookReviewDetailCallback implements ActivityResultCallback, SwipeRefreshLayout.OnRefreshListener, MenuItemClickCallback, w3.FourArgFunction {

    public final BookReviewDetailActivity activity;

    public BookReviewDetailCallback(BookReviewDetailActivity bookReviewDetailActivity) {
        this.activity = bookReviewDetailActivity;
    }

    @Override
    public void onActivityResult(Object result) {
        // The result is cast without a check, so this instance belongs only where results are
        // ActivityResult objects.
        BookReviewDetailActivity.onEditResult(this.activity, (ActivityResult) result);
    }

    @Override
    public Unit invoke(Long userId, String str, Integer num, String str2) {
        // Unboxing throws NullPointerException if the user id is null; the other three arguments
        // pass through boxed and may be null.
        long userIdValue = userId;
        return BookReviewDetailActivity.onUserClicked(this.activity, userIdValue, str, num, str2);
    }

    @Override
    public void onRefresh() {
        BookReviewDetailActivity.onRefreshRequested(this.activity);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return BookReviewDetailActivity.onMenuItemClicked(this.activity, item);
    }
}
