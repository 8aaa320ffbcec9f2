/*
 * Callback for five search-screen events. Each one passes the stored SearchActivity and the
 * received value to a handler picked by variant.
 */
package com.melvidex.bilinovel;

import java.util.List;

public final class SearchResultCallback implements functions.OneArgCallback {
    public final int variant;
    public final SearchActivity activity;

    public SearchResultCallback(SearchActivity searchActivity, int variant) {
        this.variant = variant;
        this.activity = searchActivity;
    }

    @Override // functions.OneArgCallback
    public final Object invoke(Object value) {
        // The expected type follows the variant: a List for 0, a Throwable for 2, and a String for
        // 1, 3 and the default. The default also catches any value above 4.
        switch (this.variant) {
            case 0:
                return SearchActivity.onSearchResultsLoaded(this.activity, (List) value);
            case 1:
                return SearchActivity.onSearchTextChanged(this.activity, (String) value);
            case 2:
                return SearchActivity.onSearchError(this.activity, (Throwable) value);
            case 3:
                return SearchActivity.onSearchSuggestion(this.activity, (String) value);
            default:
                return SearchActivity.onSearchSubmitted(this.activity, (String) value);
        }
    }
}
