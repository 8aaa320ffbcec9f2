/*
 * Callback shared by the search screen and FrostLayer. The constructor used fixes the variant: 0
 * for a SearchActivity owner that receives a List, 1 for a FrostLayer owner that receives a
 * Bitmap.
 */
package com.melvidex.bilinovel;

import android.graphics.Bitmap;

import com.melvidex.bilinovel.utlis.FrostLayer;

import java.util.List;

public final class SearchListCallback implements functions.OneArgCallback {
    public final int variant;
    public final int primary;
    public final Object owner;
    public final int secondary;

    public SearchListCallback(int primary, SearchActivity searchActivity, int secondary) {
        this.variant = 0;
        this.primary = primary;
        this.owner = searchActivity;
        this.secondary = secondary;
    }

    @Override // functions.OneArgCallback
    public final Object invoke(Object value) {
        // Both paths pass primary and secondary, but in different positions relative to the owner,
        // to match each handler's parameter order.
        switch (this.variant) {
            case 0:
                return SearchActivity.onSearchPageLoaded(this.primary, (SearchActivity) this.owner, this.secondary, (List) value);
            default:
                return FrostLayer.onSnapshotReady((FrostLayer) this.owner, this.primary, this.secondary, (Bitmap) value);
        }
    }

    /**
     * The owner comes first in this overload and second in the other, which keeps the two
     * signatures distinct.
     */
    public SearchListCallback(FrostLayer frostLayer, int primary, int secondary) {
        this.variant = 1;
        this.owner = frostLayer;
        this.primary = primary;
        this.secondary = secondary;
    }
}
