/*
 * ResultSupplier over SystemSettingActivity that runs one of three deferred actions and returns
 * whatever that action returns.
 */
package com.melvidex.bilinovel.User;

import functions.ResultSupplier;

public final class SystemSettingSupplier implements ResultSupplier
{
    public final SystemSettingActivity activity;
    public final int kind;
    
    public SystemSettingSupplier(final SystemSettingActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    
    @Override
    public final Object invoke() {
        // 0 confirms logout and 1 handles an expired session; any other kind refreshes the convert
        // selection.
        switch (this.kind) {
            default: {
                return SystemSettingActivity.refreshConvertSelection(this.activity);
            }
            case 0: {
                return SystemSettingActivity.confirmLogout(this.activity);
            }
            case 1: {
                return SystemSettingActivity.onSessionExpired(this.activity);
            }
        }
    }
}
