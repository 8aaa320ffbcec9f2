/*
 * Handles five click targets on the system settings screen with one class. The kind code set at
 * construction picks which static SystemSettingActivity handler gets the activity and view.
 */
package com.melvidex.bilinovel.User;

import android.view.View;

public final class SystemSettingClickListener implements View.OnClickListener
{
    public final SystemSettingActivity activity;
    public final int kind;
    
    public SystemSettingClickListener(final SystemSettingActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        // 0 goes back, 1 opens the update log, 2 the privacy policy and 3 uploads operation logs.
        // Any other kind, for example 4, is the logout row click.
        switch (this.kind) {
            default: {
                SystemSettingActivity.onLogoutRowClicked(this.activity, view);
                break;
            }
            case 0: {
                SystemSettingActivity.onBackClicked(this.activity, view);
                break;
            }
            case 1: {
                SystemSettingActivity.openUpdateLog(this.activity, view);
                break;
            }
            case 2: {
                SystemSettingActivity.openPrivacyPolicy(this.activity, view);
                break;
            }
            case 3: {
                SystemSettingActivity.uploadOperationLogs(this.activity, view);
                break;
            }
        }
    }
}
