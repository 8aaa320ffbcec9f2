/*
 * One-argument callback that passes the stored adapter and one value to one of five static
 * CirclePostReplyAdapter open methods and returns that method's result.
 */
package com.melvidex.bilinovel.MainFragmentPager;

public final class CirclePostReplyFunction implements functions.OneArgCallback {
    public final int mode;
    public final CirclePostReplyAdapter adapter;

    public CirclePostReplyFunction(CirclePostReplyAdapter circlePostReplyAdapter, int i) {
        this.mode = i;
        this.adapter = circlePostReplyAdapter;
    }

    @Override
    public final Object invoke(Object obj) {
        // Mode 0 expects an Integer, 1 and 2 a String, and 3 and any other value a Long; numeric
        // arguments are unboxed, so null throws NullPointerException.
        switch (mode) {
            case 0:
                return CirclePostReplyAdapter.openImageAt(adapter, ((Integer) obj).intValue());
            case 1:
                return CirclePostReplyAdapter.openLink(adapter, (String) obj);
            case 2:
                return CirclePostReplyAdapter.openMention(adapter, (String) obj);
            case 3:
                return CirclePostReplyAdapter.openUser(adapter, ((Long) obj).longValue());
            default:
                return CirclePostReplyAdapter.openPost(adapter, ((Long) obj).longValue());
        }
    }
}
