/*
 * Sends two-argument callbacks to static handlers in three different activities, selected by mode.
 * The target is kept under a shared base type and cast back for each mode.
 */
package com.melvidex.bilinovel.User;

import android.view.View;

import com.melvidex.bilinovel.chat.PrivateMessage;

public final class BiArgFunctionDispatcher implements w3.p_2 {
    public final int mode;
    public final f.n target;

    public BiArgFunctionDispatcher(f.n target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        // Each mode needs matching target and argument types. Mode 0 needs a
        // ChatConversationActivity with a View and a PrivateMessage. Mode 1 needs a
        // ProfileEditActivity with a String and a Boolean. Others need a SystemSettingActivity
        // with a Boolean then a String. A mismatch throws ClassCastException.
        switch(this.mode) {
            case 0:
                return ChatConversationActivity.onMessageLongPress((ChatConversationActivity) this.target, (View) p0, (PrivateMessage) p1);
            case 1:
                return ProfileEditActivity.onProfileEmailChanged((ProfileEditActivity) this.target, (String) p0, ((Boolean) p1).booleanValue());
            default:
                return SystemSettingActivity.onUploadLogsResult((SystemSettingActivity) this.target, ((Boolean) p0).booleanValue(), (String) p1);
        }
    }
}
