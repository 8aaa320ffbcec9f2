/*
 * Sends a click on the review publish screen to the navigation handler of the held
 * BookReviewPublishActivity for action 0, or to its submit handler for any other action.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.View;

public final class BookReviewPublishClickListener implements View.OnClickListener {

    // Selects which activity handler this listener forwards to.
    public final int action;

    public final BookReviewPublishActivity activity;

    public BookReviewPublishClickListener(BookReviewPublishActivity bookReviewPublishActivity, int action) {
        this.action = action;
        this.activity = bookReviewPublishActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                BookReviewPublishActivity.onNavigationClick(this.activity, view);
                break;
            // Every nonzero action, including negative values, reaches the submit handler.
            default:
                BookReviewPublishActivity.onSubmitClick(this.activity, view);
                break;
        }
    }
}
