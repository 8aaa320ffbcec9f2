/*
 * Bridges one-argument callbacks to an AccountSecurityActivity back-press handler or a
 * UserMenuPageActivity refresh-failure handler. Each call pairs the stored view or activity with
 * an extra object.
 */
package com.melvidex.bilinovel.User;

import android.view.KeyEvent;
import android.widget.LinearLayout;

public final class ResultHandlerFunction implements w3.l_2 {
    public final int mode;
    /**
     * Typed as KeyEvent.Callback so that both a LinearLayout and an activity fit.
     */
    public final KeyEvent.Callback target;
    public final Object extra;

    public ResultHandlerFunction(KeyEvent.Callback callback, Object obj, int mode) {
        this.mode = mode;
        this.target = callback;
        this.extra = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        // Mode 0 expects an androidx.activity.n argument with a LinearLayout target. Any other
        // mode expects a Throwable with a UserMenuPageActivity target.
        switch(this.mode) {
            case 0:
                return AccountSecurityActivity.handleBackPress((LinearLayout) this.target, (AccountSecurityActivity) this.extra, (androidx.activity.n) obj);
            default:
                return UserMenuPageActivity.onPersonalRefreshFailed((UserMenuPageActivity) this.target, (F3.T_2) this.extra, (Throwable) obj);
        }
    }
}
