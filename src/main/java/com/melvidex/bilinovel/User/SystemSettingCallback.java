/*
 * Receives the outcome of a logout on SystemSettingActivity, either as a message String or as a
 * Throwable.
 */
package com.melvidex.bilinovel.User;

import functions.OneArgCallback;

public final class SystemSettingCallback implements OneArgCallback
{
    public final SystemSettingActivity activity;
    public final int kind;
    
    public SystemSettingCallback(final SystemSettingActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    
    @Override
    public final Object invoke(final Object o) {
        // Kind 0 casts the argument to String and forwards it as the logout message; other kinds
        // forward it as the error.
        switch (this.kind) {
            default: {
                return SystemSettingActivity.onLogoutError(this.activity, (Throwable)o);
            }
            case 0: {
                return SystemSettingActivity.onLogoutMessage(this.activity, (String)o);
            }
        }
    }
}
