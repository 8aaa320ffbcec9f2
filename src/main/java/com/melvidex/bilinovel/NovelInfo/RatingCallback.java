/*
 * Forwards one callback result to a rating sheet handler. The selector decides whether the
 * argument is the user's rating or an error.
 */
package com.melvidex.bilinovel.NovelInfo;

import w3.OneArgCallback;

public final class RatingCallback implements OneArgCallback {
    // selects which call the argument is forwarded to
    public final int id;
    public final RatingBottomSheetDialog dialog;

    public RatingCallback(final RatingBottomSheetDialog dialog, final int id) {
        this.id = id;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke(final Object o) {
        final int id = this.id;
        // Ids other than 0 and 1 treat the argument as a submit error, and 1 treats it as a load
        // error.
        if (id != 0) {
            if (id != 1) {
                return RatingBottomSheetDialog.onSubmitError(this.dialog, (Throwable) o);
            }
            else {
                return RatingBottomSheetDialog.onRatingLoadError(this.dialog, (Throwable) o);
            }
        }
        else {
            // Id 0 unboxes the argument as an Integer, so a null or a non-Integer argument throws
            // instead of reaching the dialog.
            return RatingBottomSheetDialog.onMyRatingLoaded(this.dialog, ((Integer) o).intValue());
        }
    }
}
