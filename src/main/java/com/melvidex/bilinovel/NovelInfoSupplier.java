/*
 * Deferred no-argument call into NovelInfoActivity. invoke returns whatever the handler chosen by
 * the variant returns, and ten handlers cover variants 0 to 8 plus a default.
 */
package com.melvidex.bilinovel;

public final class NovelInfoSupplier implements functions.ResultSupplier {
    public final int variant;
    public final NovelInfoActivity activity;

    public NovelInfoSupplier(NovelInfoActivity novelInfoActivity, int variant) {
        this.variant = variant;
        this.activity = novelInfoActivity;
    }

    @Override // functions.ResultSupplier
    public final Object invoke() {
        // Variants 0 to 2 go to the loadBookReviews helpers, and 3 to 8 go to NovelInfoActivity's
        // own static methods.
        switch (this.variant) {
            case 0:
                return NovelInfoActivity$loadBookReviews$1.openBookReviewLogin(this.activity);
            case 1:
                return NovelInfoActivity$loadBookReviews$1.reloadBookReviews(this.activity);
            case 2:
                return NovelInfoActivity$loadBookReviews$1.retryBookReviews(this.activity);
            case 3:
                return NovelInfoActivity.retryBookRequest(this.activity);
            case 4:
                return NovelInfoActivity.onDetailActionsRequested(this.activity);
            case 5:
                return NovelInfoActivity.showDetailActionsState(this.activity);
            case 6:
                return NovelInfoActivity.setupDetailActionsDone(this.activity);
            case 7:
                return NovelInfoActivity.onCreateLoaded(this.activity);
            case 8:
                return NovelInfoActivity.getNetworkRequestUtilOf(this.activity);
            // Reached by variant 9 and by any value outside 0 to 8.
            default:
                return NovelInfoActivity.createFansPanel(this.activity);
        }
    }
}
