/*
 * One-argument callback for UserMenuPageActivity that casts the argument to the type each of four
 * handlers needs, chosen by kind.
 */
package com.melvidex.bilinovel.User;

import com.melvidex.bilinovel.User.Entity.UserEntity;
import com.melvidex.bilinovel.utlis.ReplyDeletionResult;

import functions.OneArgCallback;

public final class UserMenuCallback implements OneArgCallback
{
    public final UserMenuPageActivity activity;
    public final int kind;
    
    public UserMenuCallback(final UserMenuPageActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    
    @Override
    public final Object invoke(final Object o) {
        // 0 binds a loaded UserEntity, 1 handles a profile load Throwable, 2 unboxes an Integer
        // for the content stats, and any other kind takes a ReplyDeletionResult. For kind 2 a null
        // argument throws NullPointerException on unboxing.
        switch (this.kind) {
            default: {
                return UserMenuPageActivity.onReplyDeleted(this.activity, (ReplyDeletionResult)o);
            }
            case 0: {
                return UserMenuPageActivity.bindProfilePage2(this.activity, (UserEntity)o);
            }
            case 1: {
                return UserMenuPageActivity.onProfileLoadError(this.activity, (Throwable)o);
            }
            case 2: {
                return UserMenuPageActivity.bindContentStatsAction(this.activity, (int)o);
            }
        }
    }
}
