/*
 * One object serving two unrelated callbacks, an activity result handler and a SwipeRefreshLayout
 * scroll-up check, both driven by the single stored KeyEvent.Callback.
 */
package com.melvidex.bilinovel.User;

import android.view.KeyEvent;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class AccountSecurityResultListener implements ActivityResultCallback, SwipeRefreshLayout.OnChildScrollUpCallback
{
    /**
     * Typed loosely so one field can hold either an activity or a scroll view. Each callback casts
     * it, so the object passed in must match the callback actually registered or a
     * ClassCastException follows.
     */
    public final KeyEvent.Callback callback;
    
    public AccountSecurityResultListener(final KeyEvent.Callback callback) {
        this.callback = callback;
    }
    
    @Override
    public void onActivityResult(final Object o) {
        AccountSecurityActivity.onRecoveryResult((AccountSecurityActivity)this.callback, (ActivityResult)o);
    }
    
    @Override
    public boolean canChildScrollUp(final SwipeRefreshLayout parent, final View view) {
        // A true result tells SwipeRefreshLayout the child can still scroll up, which keeps the
        // pull-to-refresh gesture from starting.
        return UserMenuPageActivity.canTriggerPersonalRefresh((NestedScrollView)this.callback, parent, view);
    }
}
