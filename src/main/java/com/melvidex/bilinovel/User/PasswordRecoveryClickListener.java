/*
 * Click listener for two PasswordRecoveryActivity buttons, forwarding the activity and the clicked
 * view to a static handler chosen by kind.
 */
package com.melvidex.bilinovel.User;

import android.view.View;

public final class PasswordRecoveryClickListener implements View.OnClickListener
{
    public final PasswordRecoveryActivity activity;
    public final int kind;
    
    public PasswordRecoveryClickListener(final PasswordRecoveryActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        // Kind 0 is the go-back click; every other kind is the send click.
        switch (this.kind) {
            default: {
                PasswordRecoveryActivity.sendClick(this.activity, view);
                break;
            }
            case 0: {
                PasswordRecoveryActivity.goBackClick(this.activity, view);
                break;
            }
        }
    }
}
