/*
 * Routes the result of a profile signature request to the author profile screen. A loaded
 * UserEntity goes to the success handler and a Throwable goes to the error handler, each together
 * with the activity and TextView captured at construction.
 */
package com.melvidex.bilinovel;

import android.widget.TextView;

import com.melvidex.bilinovel.User.Entity.UserEntity;

import callbacks.OneArgCallback;

public final class AuthorProfileCallback implements OneArgCallback {
    public final int mode;
    public final AuthorProfileActivity activity;
    public final TextView view;

    /**
     * Argument order selects the mode: passing the activity first gives mode 0, the success path.
     */
    public AuthorProfileCallback(AuthorProfileActivity authorProfileActivity, TextView textView) {
        this.mode = 0;
        this.activity = authorProfileActivity;
        this.view = textView;
    }

    /**
     * Passing the TextView first gives mode 1, the error path.
     */
    public AuthorProfileCallback(TextView textView, AuthorProfileActivity authorProfileActivity) {
        this.mode = 1;
        this.view = textView;
        this.activity = authorProfileActivity;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.mode) {
            default: {
                return AuthorProfileActivity.onProfileSignatureLoaded(this.activity, this.view, (UserEntity)object);
            }
            case 1: {
                return AuthorProfileActivity.onProfileSignatureError(this.view, this.activity, (Throwable)object);
            }
        }
    }
}
