/*
 * Adapts dialog button callbacks to AdFreeActivity static handlers, passing the dialog and the
 * pressed button index through unchanged.
 */
package com.melvidex.bilinovel.User;

import android.content.DialogInterface;

public final class AdFreeDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final AdFreeActivity target;

    public AdFreeDialogClickListener(AdFreeActivity receiver, int mode) {
        this.mode = mode;
        this.target = receiver;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Mode 0 goes to the request-cancel handler. Any other mode goes to the retry handler,
        // with which passed on as received.
        switch(this.mode) {
            case 0:
                AdFreeActivity.onRequestCancelClick(this.target, dialog, which);
                return;
            default:
                AdFreeActivity.onRetryDialogClick(this.target, dialog, which);
                return;
        }
    }
}
