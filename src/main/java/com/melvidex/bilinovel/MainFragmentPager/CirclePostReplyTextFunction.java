/*
 * One-argument callback that pairs the stored adapter and TextView with a Long id and forwards
 * them to a user-link or post-link click handler.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.widget.TextView;

public final class CirclePostReplyTextFunction implements functions.OneArgCallback {
    public final int mode;
    public final CirclePostReplyAdapter adapter;
    public final TextView view;

    public CirclePostReplyTextFunction(CirclePostReplyAdapter circlePostReplyAdapter, TextView textView, int i) {
        this.mode = i;
        this.adapter = circlePostReplyAdapter;
        this.view = textView;
    }

    @Override
    public final Object invoke(Object obj) {
        // 0 calls onUserLinkClick and any other value onPostLinkClick; both unbox the argument, so
        // it must be a non-null Long.
        switch (mode) {
            case 0:
                return CirclePostReplyAdapter.onUserLinkClick(adapter, view, ((Long) obj).longValue());
            default:
                return CirclePostReplyAdapter.onPostLinkClick(adapter, view, ((Long) obj).longValue());
        }
    }
}
