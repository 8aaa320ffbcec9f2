/*
 * Holds only a kind number and, on invoke, returns the result of one of six static methods, so
 * instances carry no screen reference.
 */
package com.melvidex.bilinovel.MainFragmentPager;

/**
 * Capture-free no-argument callbacks for circle screens, selected by {@code kind}.
 */
public final class CircleSupplier implements w3.a_2 {
    public final /* synthetic */ int kind;

    public /* synthetic */ CircleSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return CirclePostDetailActivity.createBookApiService();
            case 1:
                return CirclePostDetailActivity.createNotificationApiService();
            case 2:
                return CirclePostReplyAdapter.defaultReplyProvider();
            case 3:
                return CirclePostReplyAdapter.defaultActionProvider();
            case 4:
                return CirclePublishActivity.createBookApiService();
            // Kind 5 and any other unlisted value build the QuanziFragment service.
            default:
                return QuanziFragment.createApiService();
        }
    }
}
