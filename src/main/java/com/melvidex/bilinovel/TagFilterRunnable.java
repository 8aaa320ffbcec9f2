/*
 * Runnable that calls one of two TagFilterActivity handlers with the stored activity, so the call
 * can be posted and run later.
 */
package com.melvidex.bilinovel;

public final class TagFilterRunnable implements Runnable {
    public final int variant;
    public final TagFilterActivity activity;

    public TagFilterRunnable(TagFilterActivity tagFilterActivity, int variant) {
        this.variant = variant;
        this.activity = tagFilterActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Variant 0 selects onLoadMoreRequested, and all other values select
        // onDrawerClosedAnimationEnd.
        switch (this.variant) {
            case 0:
                TagFilterActivity.onLoadMoreRequested(this.activity);
                break;
            default:
                TagFilterActivity.onDrawerClosedAnimationEnd(this.activity);
                break;
        }
    }
}
