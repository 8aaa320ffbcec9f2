/*
 * Passes a stored int and SearchActivity, plus the received value, to one of three search handlers
 * chosen by variant. Variant 1 handles a result list, and the other two handle a Throwable.
 */
package com.melvidex.bilinovel;

import java.util.List;

public final class SearchErrorCallback implements functions.OneArgCallback {
    public final int variant;
    public final int value;
    public final SearchActivity activity;

    public SearchErrorCallback(int value, SearchActivity searchActivity, int variant) {
        this.variant = variant;
        this.value = value;
        this.activity = searchActivity;
    }

    @Override // functions.OneArgCallback
    public final Object invoke(Object result) {
        // The value is cast per case: a Throwable for 0 and for 2 or above, a List for 1. A
        // mismatch throws ClassCastException.
        switch (this.variant) {
            case 0:
                return SearchActivity.handleSearchError(this.value, this.activity, (Throwable) result);
            case 1:
                return SearchActivity.onSearchResultsReady(this.value, this.activity, (List) result);
            default:
                return SearchActivity.handleSearchLoadError(this.value, this.activity, (Throwable) result);
        }
    }
}
