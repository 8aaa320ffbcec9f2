/*
 * Runs click actions across several screens by handing a stored w3.a_2 and the clicked view to a
 * static handler chosen by mode. The same class serves seven handlers in five classes.
 */
package com.melvidex.bilinovel.User;

import android.view.View;

public final class MultiActionClickListener implements View.OnClickListener {
    public final int mode;
    public final w3.a_2 target;

    /**
     * Mode comes first in this constructor, unlike the receiver-first listeners elsewhere in this
     * package.
     */
    public MultiActionClickListener(int mode, w3.a_2 resultSupplier) {
        this.mode = mode;
        this.target = resultSupplier;
    }

    @Override
    public final void onClick(View view) {
        // Modes 0 to 5 are explicit. Any other value reaches the profile-field handler, so mode 6
        // and anything above it behave the same.
        switch(this.mode) {
            case 0:
                AccountSecurityActivity.onLinkClick(this.target, view);
                return;
            case 1:
                AccountSecurityActivity.onActionClick(this.target, view);
                return;
            case 2:
                HelpCenterActivity.runOpenAction(this.target, view);
                return;
            case 3:
                PasswordRecoveryActivity.invokeAction(this.target, view);
                return;
            case 4:
                ProfileEmailView.invokeClickAction(this.target, view);
                return;
            case 5:
                UserMenuPageActivity.showToolbarAction2(this.target, view);
                return;
            default:
                UserMenuPageActivity.onProfileFieldClick(this.target, view);
                return;
        }
    }
}
