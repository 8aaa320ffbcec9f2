/*
 * One listener object for UserMenuPageActivity that serves three roles: profile edit activity
 * result, NestedScrollView scroll changes and swipe-to-refresh. Each role forwards straight to a
 * static activity method.
 */
package com.melvidex.bilinovel.User;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import scroll.ScrollChangeListener;

public final class UserMenuPageListener implements ActivityResultCallback, ScrollChangeListener, SwipeRefreshLayout.OnRefreshListener
{
    public final UserMenuPageActivity activity;
    
    public UserMenuPageListener(final UserMenuPageActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public void onActivityResult(final Object o) {
        UserMenuPageActivity.onProfileEditResult(this.activity, (ActivityResult)o);
    }
    
    @Override
    public void onScrollChange(final NestedScrollView nestedScrollView, final int n, final int n2, final int n3, final int n4) {
        // The four ints are passed through in the order received, so their meaning is whatever
        // ScrollChangeListener supplies.
        UserMenuPageActivity.setupReplyAutoLoad2(this.activity, nestedScrollView, n, n2, n3, n4);
    }
    
    @Override
    public void onRefresh() {
        // Called by SwipeRefreshLayout when the user pulls to refresh.
        UserMenuPageActivity.invokePersonalRefresh(this.activity);
    }
}
