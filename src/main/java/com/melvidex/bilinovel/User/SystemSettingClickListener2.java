/*
 * Connects button clicks to chat and system-setting confirm or cancel handlers. Each handler gets
 * the stored k_2 object and w3.a_2 callback along with the clicked view.
 */
package com.melvidex.bilinovel.User;

import android.view.View;

import f.k_2;

public final class SystemSettingClickListener2 implements View.OnClickListener {
    public final int mode;
    public final k_2 target;
    public final w3.a_2 callback;

    public SystemSettingClickListener2(k_2 target, w3.a_2 callback, int mode) {
        this.mode = mode;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // Mode 0 is the chat confirmation and mode 1 the settings confirm. Any other value runs
        // the settings cancel handler.
        switch(this.mode) {
            case 0:
                ChatConversationActivity.onConfirmDialogClick(this.target, this.callback, view);
                return;
            case 1:
                SystemSettingActivity.onConfirmClick(this.target, this.callback, view);
                return;
            default:
                SystemSettingActivity.onCancelClick(this.target, this.callback, view);
                return;
        }
    }
}
