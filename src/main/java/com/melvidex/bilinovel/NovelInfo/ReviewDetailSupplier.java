/*
 * Defers one no-argument call on the review detail screen, returning that call's result as an
 * Object.
 */
package com.melvidex.bilinovel.NovelInfo;

import w3.ResultSupplier;

public final class ReviewDetailSupplier implements ResultSupplier {
    // selects which call is made
    public final int id;
    public final BookReviewDetailActivity activity;

    public ReviewDetailSupplier(final BookReviewDetailActivity activity, final int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.id) {
            // Any id outside 0 to 5 marks the review as bad.
            default: {
                return BookReviewDetailActivity.onReviewBadClicked(this.activity);
            }
            case 5: {
                return BookReviewDetailActivity.onReviewLikeClicked(this.activity);
            }
            case 4: {
                // Ids 3 to 5 trigger user actions: edit, delete and like.
                return BookReviewDetailActivity.onDeleteReviewRequested(this.activity);
            }
            case 3: {
                return BookReviewDetailActivity.onEditReviewRequested(this.activity);
            }
            case 2: {
                // Ids 0 to 2 instead return newly created management helpers, for topic
                // management, owner deletion and reply management.
                return BookReviewDetailActivity.createReplyManagement(this.activity);
            }
            case 1: {
                return BookReviewDetailActivity.createOwnerDeletion(this.activity);
            }
            case 0: {
                return BookReviewDetailActivity.createTopicManagement(this.activity);
            }
        }
    }
}
