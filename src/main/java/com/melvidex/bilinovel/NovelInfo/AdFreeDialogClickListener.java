/*
 * Adapts three callback interfaces to static methods, using one AuthorHost as the target.
 * Pull-to-refresh and activity results go to BookReviewActivity, and window insets go to
 * BookFansActivity.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import f.AuthorHost;

public final class AdFreeDialogClickListener implements SwipeRefreshLayout.OnRefreshListener, ActivityResultCallback, OnApplyWindowInsetsListener {
    public final AuthorHost admin;

    public AdFreeDialogClickListener(final AuthorHost admin) {
        this.admin = admin;
    }

    @Override
    public void onActivityResult(final Object o) {
        // The host must be a BookReviewActivity and the result an ActivityResult, or this cast
        // throws ClassCastException.
        BookReviewActivity.onPublishResult((BookReviewActivity) this.admin, (ActivityResult) o);
    }

    @Override
    public void onRefresh() {
        BookReviewActivity.onRefreshRequested((BookReviewActivity) this.admin);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(final View view, final WindowInsetsCompat insets) {
        // Here the same field must be a BookFansActivity, so an instance works only for the
        // callbacks that match its host's actual class.
        return BookFansActivity.onApplyInsets((BookFansActivity) this.admin, view, insets);
    }
}
