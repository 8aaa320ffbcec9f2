/*
 * Captures the quantity field, the price label and the gift dialog, so the total price can be
 * recomputed on demand.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.widget.EditText;
import android.widget.TextView;

import w3.ResultSupplier;

public final class CostRefresher implements ResultSupplier {
    public final EditText editText;
    public final TextView textView;
    public final GiftBottomSheetDialog dialog;

    public CostRefresher(final EditText editText, final TextView textView, final GiftBottomSheetDialog dialog) {
        this.editText = editText;
        this.textView = textView;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke() {
        // Each invoke reads the widgets as they are at that moment, not as they were at
        // construction.
        return GiftBottomSheetDialog.updateTotalPrice(this.editText, this.textView, this.dialog);
    }
}
