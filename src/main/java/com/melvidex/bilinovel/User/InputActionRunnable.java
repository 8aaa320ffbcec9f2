/*
 * Queues one of four UI actions as a Runnable. Host and target are stored as Object and cast only
 * when run() executes, with the kind code deciding both the handler and the casts.
 */
package com.melvidex.bilinovel.User;

import android.view.View;

import com.google.android.material.textfield.TextInputEditText;

import menu.ReaderMenuController;

public final class InputActionRunnable implements Runnable
{
    public final int kind;
    public final Object target;
    /**
     * The screen whose static handler runs; the constructor takes it first, before kind and
     * target.
     */
    public final Object host;
    
    public InputActionRunnable(final Object host, final int kind, final Object target) {
        this.kind = kind;
        this.host = host;
        this.target = target;
    }
    
    @Override
    public final void run() {
        // 0 and 1 pass a TextInputEditText to the showKeyboard handler of AccountSecurityActivity
        // or PasswordRecoveryActivity, and 2 passes a View to UserFragment.updateView. Any other
        // value passes a ReaderMenuController to UserMenuPageActivity.
        switch (this.kind) {
            default: {
                UserMenuPageActivity.refreshPersonalContent2((UserMenuPageActivity)this.host, (ReaderMenuController)this.target);
                break;
            }
            case 0: {
                AccountSecurityActivity.showKeyboard((AccountSecurityActivity)this.host, (TextInputEditText)this.target);
                break;
            }
            case 1: {
                PasswordRecoveryActivity.showKeyboard((PasswordRecoveryActivity)this.host, (TextInputEditText)this.target);
                break;
            }
            case 2: {
                UserFragment.updateView((UserFragment)this.host, (View)this.target);
                break;
            }
        }
    }
}
