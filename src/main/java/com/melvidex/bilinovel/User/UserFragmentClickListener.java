/*
 * Click listener that passes its stored flag, the UserFragment and the clicked view to
 * UserFragment.onRetryClick.
 */
package com.melvidex.bilinovel.User;

import android.view.View;

public final class UserFragmentClickListener implements View.OnClickListener
{
    public final UserFragment fragment;
    /**
     * Fixed at construction, so every click on this listener sends the same value.
     */
    public final boolean flag;
    
    public UserFragmentClickListener(final UserFragment fragment, final boolean flag) {
        this.flag = flag;
        this.fragment = fragment;
    }
    
    @Override
    public final void onClick(final View view) {
        final boolean flag = this.flag;
        final UserFragment fragment = this.fragment;
        UserFragment.onRetryClick(flag, fragment, view);
    }
}
