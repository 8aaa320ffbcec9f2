/*
 * One-argument error callback that forwards a Throwable to UserFragment.onLoadError, together with
 * the fragment, flag and view captured at construction.
 */
package com.melvidex.bilinovel.User;

import android.view.View;

import functions.OneArgCallback;

public final class UserFragmentErrorCallback implements OneArgCallback
{
    public final UserFragment fragment;
    public final boolean flag;
    public final View view;
    
    /**
     * Takes the flag first, while onLoadError takes the fragment first, so the argument order
     * differs between the two.
     */
    public UserFragmentErrorCallback(final boolean flag, final UserFragment fragment, final View view) {
        this.fragment = fragment;
        this.flag = flag;
        this.view = view;
    }
    
    @Override
    public final Object invoke(final Object o) {
        return UserFragment.onLoadError(this.fragment, this.flag, this.view, (Throwable)o);
    }
}
