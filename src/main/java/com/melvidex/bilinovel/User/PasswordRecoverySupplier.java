/*
 * ResultSupplier bound to a PasswordRecoveryActivity that runs one of two static actions and
 * returns its result.
 */
package com.melvidex.bilinovel.User;

import functions.ResultSupplier;

public final class PasswordRecoverySupplier implements ResultSupplier
{
    public final PasswordRecoveryActivity activity;
    public final int kind;
    
    public PasswordRecoverySupplier(final PasswordRecoveryActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    
    @Override
    public final Object invoke() {
        // Kind 0 runs the verify action; any other kind runs the reset action.
        switch (this.kind) {
            default: {
                return PasswordRecoveryActivity.resetAction(this.activity);
            }
            case 0: {
                return PasswordRecoveryActivity.invokeVerify(this.activity);
            }
        }
    }
}
