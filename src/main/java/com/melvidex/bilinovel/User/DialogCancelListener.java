/*
 * Routes dialog cancellation to an AdFreeActivity or SystemSettingActivity handler. The receiver
 * is stored as Object because its type differs by mode.
 */
package com.melvidex.bilinovel.User;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;
    public final Object target;

    public DialogCancelListener(Object receiver, int mode) {
        this.mode = mode;
        this.target = receiver;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Mode 0 needs an AdFreeActivity receiver. Other modes need a w3.a_2 receiver, or the cast
        // throws.
        switch(this.mode) {
            case 0:
                AdFreeActivity.onRequestDismiss((AdFreeActivity) this.target, dialog);
                return;
            default:
                SystemSettingActivity.onDialogCancel((w3.a_2) this.target, dialog);
                return;
        }
    }
}
