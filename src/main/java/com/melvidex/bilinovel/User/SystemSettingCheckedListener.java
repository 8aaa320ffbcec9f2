/*
 * Shared RadioGroup listener for the system settings screen that forwards each checked-id change,
 * with its group, to a static SystemSettingActivity handler.
 */
package com.melvidex.bilinovel.User;

import android.widget.RadioGroup;

public final class SystemSettingCheckedListener implements RadioGroup.OnCheckedChangeListener
{
    public final SystemSettingActivity activity;
    public final int kind;
    
    public SystemSettingCheckedListener(final SystemSettingActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    
    @Override
    public final void onCheckedChanged(final RadioGroup radioGroup, final int n) {
        // 0 is the theme group, 1 the refresh rate group and any other kind the convert group. The
        // checked id is passed on as received, including -1 when the group is cleared.
        switch (this.kind) {
            default: {
                SystemSettingActivity.onConvertChecked(this.activity, radioGroup, n);
                break;
            }
            case 0: {
                SystemSettingActivity.onThemeChecked(this.activity, radioGroup, n);
                break;
            }
            case 1: {
                SystemSettingActivity.onRefreshRateChecked(this.activity, radioGroup, n);
                break;
            }
        }
    }
}
