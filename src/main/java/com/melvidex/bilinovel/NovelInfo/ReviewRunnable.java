/*
 * Posts deferred work on a review screen held as an AuthorHost; the selector decides both the call
 * and the host's concrete class.
 */
package com.melvidex.bilinovel.NovelInfo;

import f.AuthorHost;

public final class ReviewRunnable implements Runnable {
    // selects which call is made
    public final int id;
    public final AuthorHost activity;

    public ReviewRunnable(final AuthorHost activity, final int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void run() {
        final int id = this.id;
        // Id 0 and id 1 need a BookReviewDetailActivity host, and any other id needs a
        // BookReviewActivity. A mismatch throws ClassCastException when the runnable runs.
        if (id != 0) {
            if (id != 1) {
                BookReviewActivity.onOpenAddReviewPosted((BookReviewActivity) this.activity);
            }
            else {
                BookReviewDetailActivity.applyRecyclerBottomPadding((BookReviewDetailActivity) this.activity);
            }
        }
        else {
            BookReviewDetailActivity.onSoftInputForReply((BookReviewDetailActivity) this.activity);
        }
    }
}
