/*
 * Adapts one-argument callbacks for a chat scroll-to-bottom request or a password-recovery back
 * action, casting the stored activity per mode.
 */
package com.melvidex.bilinovel.User;

public final class UserMenuResultFunction implements w3.l_2 {
    public final int mode;
    public final f.n target;

    public UserMenuResultFunction(f.n receiver, int mode) {
        this.mode = mode;
        this.target = receiver;
    }

    @Override
    public final Object invoke(Object obj) {
        switch(this.mode) {
            case 0:
                // A null or non-Boolean argument fails at the cast or unboxing before the handler
                // runs.
                return ChatConversationActivity.onScrollBottomRequested((ChatConversationActivity) this.target, ((Boolean) obj).booleanValue());
            default:
                return PasswordRecoveryActivity.goBackCallback((PasswordRecoveryActivity) this.target, (androidx.activity.n) obj);
        }
    }
}
