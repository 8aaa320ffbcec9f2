/*
 * Routes a view click to one of two static handlers on AccountSecurityActivity. The handler is
 * picked by the mode given at construction, so one listener class serves more than one button.
 */
package com.melvidex.bilinovel.User;

import android.view.View;

public final class AccountSecurityClickListener implements View.OnClickListener {
    public final int mode;
    public final AccountSecurityActivity target;

    public AccountSecurityClickListener(AccountSecurityActivity receiver, int mode) {
        this.mode = mode;
        this.target = receiver;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 navigates up. Any other value, not just 1, falls through to the send-code
        // handler.
        switch(this.mode) {
            case 0:
                AccountSecurityActivity.onNavigateUp(this.target, view);
                return;
            default:
                AccountSecurityActivity.onSendCodeClick(this.target, view);
                return;
        }
    }
}
