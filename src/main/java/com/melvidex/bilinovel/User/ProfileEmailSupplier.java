/*
 * Binds a ProfileEmailView and a kind code into a ResultSupplier, so one of five email actions can
 * be handed out as a deferred call and run later through invoke().
 */
package com.melvidex.bilinovel.User;

import functions.ResultSupplier;

public final class ProfileEmailSupplier implements ResultSupplier
{
    public final int kind;
    public final ProfileEmailView view;
    
    public ProfileEmailSupplier(final ProfileEmailView view, final int kind) {
        this.kind = kind;
        this.view = view;
    }
    
    @Override
    public final Object invoke() {
        // 0 sends, 1 confirms the code, 2 resends and 3 cancels; any other value loads the status.
        switch (this.kind) {
            default: {
                return ProfileEmailView.loadStatusAction(this.view);
            }
            case 0: {
                return ProfileEmailView.sendAction(this.view);
            }
            case 1: {
                return ProfileEmailView.confirmCodeAction(this.view);
            }
            case 2: {
                return ProfileEmailView.resendAction(this.view);
            }
            case 3: {
                return ProfileEmailView.cancelAction(this.view);
            }
        }
    }
}
