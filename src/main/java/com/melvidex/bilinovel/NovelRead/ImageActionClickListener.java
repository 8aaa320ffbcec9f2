/*
 * Sends a click in the image action bottom sheet to the save handler of
 * ImageActionBottomSheetDialog for action 0, or to its dismiss handler for any other action,
 * passing the clicked view.
 */
package com.melvidex.bilinovel.NovelRead;

import android.view.View;

public final class ImageActionClickListener implements View.OnClickListener {

    // Selects which dialog handler this listener forwards to.
    public final int action;

    public final ImageActionBottomSheetDialog dialog;

    public ImageActionClickListener(ImageActionBottomSheetDialog imageActionBottomSheetDialog, int action) {
        this.action = action;
        this.dialog = imageActionBottomSheetDialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                ImageActionBottomSheetDialog.onSaveClick(this.dialog, view);
                break;
            // Any nonzero code dismisses, so only 0 triggers saving.
            default:
                ImageActionBottomSheetDialog.onDismissClick(this.dialog, view);
                break;
        }
    }
}
