/*
 * Defers one of two UserMenuPageActivity actions on a circle reply until invoke is called. The
 * mode is not passed in; it comes from which constructor is used.
 */
package com.melvidex.bilinovel.User;

import com.melvidex.bilinovel.MainFragmentPager.CircleReplyItem;

public final class CircleReplyAction implements w3.a_2 {
    public final int mode;
    public final CircleReplyItem reply;
    public final UserMenuPageActivity target;

    /**
     * Putting the reply first selects mode 0, the message-row conversion.
     */
    public CircleReplyAction(CircleReplyItem circleReplyItem, UserMenuPageActivity target) {
        this.mode = 0;
        this.reply = circleReplyItem;
        this.target = target;
    }

    /**
     * Putting the activity first selects mode 1, the row action provider.
     */
    public CircleReplyAction(UserMenuPageActivity target, CircleReplyItem circleReplyItem) {
        this.mode = 1;
        this.target = target;
        this.reply = circleReplyItem;
    }

    @Override
    public final Object invoke() {
        // Both handlers take the reply before the activity, whatever order the constructor used.
        switch(this.mode) {
            case 0:
                return UserMenuPageActivity.toReplyMessageRow2(this.reply, this.target);
            default:
                UserMenuPageActivity userMenuPageActivity = this.target;
                return UserMenuPageActivity.provideCircleReplyRowAction(this.reply, userMenuPageActivity);
        }
    }
}
