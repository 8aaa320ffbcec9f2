/*
 * Routes a user detail load result on UserDetailActivity to the loaded or the error handler,
 * choosing the argument's cast by kind.
 */
package com.melvidex.bilinovel.User;

import com.melvidex.bilinovel.User.Entity.UserEntity;

import functions.OneArgCallback;

public final class UserDetailCallback implements OneArgCallback
{
    public final UserDetailActivity activity;
    public final int kind;
    
    public UserDetailCallback(final UserDetailActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    
    @Override
    public final Object invoke(final Object o) {
        // Kind 0 expects the UserEntity and every other kind expects a Throwable, so a mismatched
        // argument throws ClassCastException.
        switch (this.kind) {
            default: {
                return UserDetailActivity.onUserDetailError(this.activity, (Throwable)o);
            }
            case 0: {
                return UserDetailActivity.onUserDetailLoaded(this.activity, (UserEntity)o);
            }
        }
    }
}
