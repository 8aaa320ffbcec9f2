/*
 * Runnable that holds a target and an argument whose types depend on the mode and, when run,
 * passes them to one of three static methods in different classes.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.inputmethod.InputMethodManager;

public final class CirclePostMixedRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final Object argument;

    public CirclePostMixedRunnable(Object object, int i, Object object2) {
        this.mode = i;
        this.target = object;
        this.argument = object2;
    }

    @Override 
    public final void run() {
        int i = mode;
        Object arg = this.argument;
        Object obj = target;
        // The roles change by mode: for 0 the target is the activity and the argument an Integer,
        // passed still boxed; for 1 the target is a ReplyViewHolder and the argument its adapter;
        // otherwise the target is an InputMethodManager and the argument the QuanziFragment.
        switch (i) {
            case 0:
                CirclePostDetailActivity.scrollToReply((CirclePostDetailActivity) obj, (Integer) arg);
                break;
            case 1:
                CirclePostReplyAdapter.ReplyViewHolder.runPostedUpdate((CirclePostReplyAdapter.ReplyViewHolder) obj, (CirclePostReplyAdapter) arg);
                break;
            default:
                QuanziFragment quanziFragment = (QuanziFragment) arg;
                QuanziFragment.showKeyboardNow((InputMethodManager) obj, quanziFragment);
                break;
        }
    }
}
