/*
 * Two-argument function that forwards a pair of values to a static method on the stored host,
 * whose concrete class depends on the mode chosen at construction.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.View;

public final class CirclePostDetailBiFunction implements functions.TwoArgFunction {
    public final int mode;
    public final base.AuthorHost host;

    public CirclePostDetailBiFunction(base.AuthorHost host, int i) {
        this.mode = i;
        this.host = host;
    }

    @Override 
    public final Object invoke(Object obj, Object obj2) {
        int i = this.mode;
        Object owner = this.host;

        // Mode 0 needs a CirclePostDetailActivity host and takes a reply item plus a View; any
        // other mode needs a CirclePublishActivity host and takes a Long id and a String name.
        switch (i) {
            case 0:
                CirclePostDetailActivity activity = (CirclePostDetailActivity) owner;
                return CirclePostDetailActivity.showReplyMenu(activity, (CircleReplyItem) obj, (View) obj2);
            default:
                // Unboxing a null Long here throws NullPointerException before
                // CirclePublishActivity is reached.
                long userId = (Long) obj;
                String username = (String) obj2;
                return CirclePublishActivity.insertMentionFromPicker((CirclePublishActivity) owner, userId, username);
        }
    }
}
