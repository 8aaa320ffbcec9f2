/*
 * Adapts an EmailVerificationActivity to a one-argument callback that receives either a loaded
 * UserEntity or a failure Throwable, depending on the kind code.
 */
package com.melvidex.bilinovel.User;

import com.melvidex.bilinovel.User.Entity.UserEntity;

import functions.OneArgCallback;

public final class EmailVerificationCallback implements OneArgCallback
{
    public final EmailVerificationActivity activity;
    public final int kind;
    
    public EmailVerificationCallback(final EmailVerificationActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    
    @Override
    public final Object invoke(final Object o) {
        // Kind 0 treats the argument as the loaded UserEntity; every other kind treats it as the
        // Throwable of a failed refresh.
        switch (this.kind) {
            default: {
                return EmailVerificationActivity.onRefreshFailed(this.activity, (Throwable)o);
            }
            case 0: {
                return EmailVerificationActivity.onUserInfoLoaded(this.activity, (UserEntity)o);
            }
        }
    }
}
