/*
 * Turns a one-argument callback into one of two outcomes of loading user information for
 * ImageActionBottomSheetDialog. Action 0 receives the loaded UserEntity, and any other action
 * receives the Throwable from a failed user level request.
 */
package com.melvidex.bilinovel.NovelRead;

import com.melvidex.bilinovel.User.Entity.UserEntity;

public final class ImageActionCallback implements w3.OneArgCallback {

    // Selects which dialog handler this callback forwards to.
    public final int action;

    public final ImageActionBottomSheetDialog dialog;

    public ImageActionCallback(ImageActionBottomSheetDialog imageActionBottomSheetDialog, int action) {
        this.action = action;
        this.dialog = imageActionBottomSheetDialog;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.action) {
            case 0:
                return ImageActionBottomSheetDialog.onUserInfoLoaded(this.dialog, (UserEntity) value);
            // Using the wrong code casts a UserEntity to Throwable or the reverse and throws
            // ClassCastException, so the success and failure paths each need their own instance.
            default:
                return ImageActionBottomSheetDialog.onUserLevelError(this.dialog, (Throwable) value);
        }
    }
}
