/*
 * Routes a click on the review detail screen to one of four BookReviewDetailActivity handlers,
 * selected by the action code given at construction, and passes the clicked view along.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.View;

public final class BookReviewDetailClickListener implements View.OnClickListener {

    // Selects which activity handler this listener forwards to.
    public final int action;

    public final BookReviewDetailActivity activity;

    public BookReviewDetailClickListener(BookReviewDetailActivity bookReviewDetailActivity, int action) {
        this.action = action;
        this.activity = bookReviewDetailActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                BookReviewDetailActivity.onBackClicked(this.activity, view);
                break;
            case 1:
                BookReviewDetailActivity.onTitleClicked(this.activity, view);
                break;
            case 2:
                BookReviewDetailActivity.onMoreActionClicked(this.activity, view);
                break;
            // Any code other than 0, 1 or 2 ends here, so 3 and every out-of-range value open the
            // reply input handler.
            default:
                BookReviewDetailActivity.onReplyInputClicked(this.activity, view);
                break;
        }
    }
}
