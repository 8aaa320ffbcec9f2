/*
 * Forwards a view click to one of two static BookReviewActivity handlers, chosen by the integer
 * fixed at construction.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.View;

public final class AdFreeDialogCancelListener implements View.OnClickListener {
    // selects which handler the click is forwarded to
    public final int id;
    public final BookReviewActivity activity;

    public AdFreeDialogCancelListener(final BookReviewActivity activity, final int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        // Any non-zero id, not only 1, leads to back navigation; only 0 reaches the add-review
        // handler.
        if (this.id != 0) {
            BookReviewActivity.onBackNavigationClicked(this.activity, view);
        }
        else {
            BookReviewActivity.onAddReviewClicked(this.activity, view);
        }
    }
}
