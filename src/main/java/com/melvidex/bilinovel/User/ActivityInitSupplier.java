/*
 * Defers a no-argument action on one of four screen types. The target is held as Object and cast
 * inside invoke() to the type the kind code selects.
 */
package com.melvidex.bilinovel.User;

import functions.ResultSupplier;

public final class ActivityInitSupplier implements ResultSupplier
{
    public final int kind;
    public final Object target;
    
    public ActivityInitSupplier(final Object target, final int kind) {
        this.kind = kind;
        this.target = target;
    }
    
    @Override
    public final Object invoke() {
        // 0 casts to EmailVerificationActivity, 1 to HelpCenterActivity and 2 to
        // ProfileEditActivity; any other value casts to UserFragment. A target of another type
        // throws ClassCastException on invoke.
        switch (this.kind) {
            default: {
                return UserFragment.handlePendingAction((UserFragment)this.target);
            }
            case 0: {
                return EmailVerificationActivity.onRefreshUnauthorized((EmailVerificationActivity)this.target);
            }
            case 1: {
                return HelpCenterActivity.openSubmissionGuide((HelpCenterActivity)this.target);
            }
            case 2: {
                return ProfileEditActivity.onSessionExpired((ProfileEditActivity)this.target);
            }
        }
    }
}
