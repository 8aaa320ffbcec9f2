/*
 * Runnable with six behaviours, picked by variant. Each one passes the stored NovelInfoActivity to
 * a bookcase-related handler so the call can be posted and run later.
 */
package com.melvidex.bilinovel;

public final class NovelInfoRunnable implements Runnable {
    public final int variant;
    public final NovelInfoActivity activity;

    public NovelInfoRunnable(NovelInfoActivity novelInfoActivity, int variant) {
        this.variant = variant;
        this.activity = novelInfoActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int variant = this.variant;
        NovelInfoActivity novelInfoActivity = this.activity;
        // Variants 0 and 1 reach addToBookcase helpers, 2 the checkBookInBookcase helper, and 3
        // and 4 removeFromBookcase helpers. Variant 5 or any other value calls
        // onBookcaseRefreshed.
        switch (variant) {
            case 0:
                NovelInfoActivity$addToBookcase$1.showAddSuccessToast(novelInfoActivity);
                break;
            case 1:
                NovelInfoActivity$addToBookcase$1.showNetworkErrorToast(novelInfoActivity);
                break;
            case 2:
                NovelInfoActivity$checkBookInBookcase$1.refreshBookcaseUi(novelInfoActivity);
                break;
            case 3:
                NovelInfoActivity$removeFromBookcase$1.showRemovedToast(novelInfoActivity);
                break;
            case 4:
                NovelInfoActivity$removeFromBookcase$1.showNetworkErrorToast(novelInfoActivity);
                break;
            default:
                NovelInfoActivity.onBookcaseRefreshed(novelInfoActivity);
                break;
        }
    }
}
