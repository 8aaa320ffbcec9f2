/*
 * One-argument callback for a profile save on ProfileEditActivity, routing the argument to the
 * success or failure handler by kind.
 */
package com.melvidex.bilinovel.User;

import com.melvidex.bilinovel.User.Entity.UserEntity;

import functions.OneArgCallback;

public final class ProfileEditCallback implements OneArgCallback
{
    public final ProfileEditActivity activity;
    public final int kind;
    
    public ProfileEditCallback(final ProfileEditActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    
    @Override
    public final Object invoke(final Object o) {
        // Kind 0 expects the saved UserEntity; all other kinds expect the Throwable of a failed
        // save, so the caller must pair kind and argument type.
        switch (this.kind) {
            default: {
                return ProfileEditActivity.onSaveFailed(this.activity, (Throwable)o);
            }
            case 0: {
                return ProfileEditActivity.onSaveSucceeded(this.activity, (UserEntity)o);
            }
        }
    }
}
