/*
 * Sends clicks in an EmailVerificationActivity to its back, send-code and confirm-code handlers,
 * chosen by the mode given to the constructor.
 */
package com.melvidex.bilinovel.User;

import android.view.View;

public final class EmailVerificationClickListener implements View.OnClickListener {
    public final int mode;
    public final EmailVerificationActivity target;

    public EmailVerificationClickListener(EmailVerificationActivity receiver, int mode) {
        this.mode = mode;
        this.target = receiver;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 is back and mode 1 sends a code. Any other value confirms the entered code, so a
        // new button needs its own case above default or it will confirm.
        switch(this.mode) {
            case 0:
                EmailVerificationActivity.onBackClicked(this.target, view);
                return;
            case 1:
                EmailVerificationActivity.onSendCodeClicked(this.target, view);
                return;
            default:
                EmailVerificationActivity.onConfirmCodeClicked(this.target, view);
                return;
        }
    }
}
