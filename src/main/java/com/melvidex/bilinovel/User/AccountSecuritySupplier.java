/*
 * Wraps an AccountSecurityActivity and a kind code as a ResultSupplier whose invoke() runs one of
 * five static activity actions and returns its result.
 */
package com.melvidex.bilinovel.User;

import functions.ResultSupplier;

public final class AccountSecuritySupplier implements ResultSupplier
{
    public final AccountSecurityActivity activity;
    public final int kind;
    
    public AccountSecuritySupplier(final AccountSecurityActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    
    @Override
    public final Object invoke() {
        // 0 shows the code help dialog, 1 handles verify, 2 handles submit and 3 reloads the
        // status. Any other value, for example 4, opens password recovery.
        switch (this.kind) {
            default: {
                return AccountSecurityActivity.openPasswordRecovery(this.activity);
            }
            case 0: {
                return AccountSecurityActivity.showCodeHelpDialog(this.activity);
            }
            case 1: {
                return AccountSecurityActivity.onVerifyClick(this.activity);
            }
            case 2: {
                return AccountSecurityActivity.onSubmitClick(this.activity);
            }
            case 3: {
                return AccountSecurityActivity.reloadStatus(this.activity);
            }
        }
    }
}
