/*
 * Forwards a click either to the rating sheet's submit handler or to the gift sheet's exchange
 * panel toggle, depending on the selector.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.View;

public final class SheetClickListener implements View.OnClickListener {
    // selects which handler the click is forwarded to
    public final int id;
    public final Object target;

    public SheetClickListener(final Object target, final int id) {
        this.id = id;
        this.target = target;
    }

    @Override
    public final void onClick(final View view) {
        // A non-zero id needs a RatingBottomSheetDialog target; 0 needs a View to toggle.
        if (this.id != 0) {
            RatingBottomSheetDialog.onSubmitClicked((RatingBottomSheetDialog) this.target, view);
        }
        else {
            EggGiftBottomSheetFragment.toggleExchangePanel((View) this.target, view);
        }
    }
}
