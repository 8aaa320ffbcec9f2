/*
 * Click listener that forwards the clicked view and stored adapter to either the like or the
 * dislike handler of the reply adapter's header.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.View;

public final class HeaderClickListener implements View.OnClickListener {
    public final int i;
    public final CirclePostReplyAdapter adapter;

    public HeaderClickListener(CirclePostReplyAdapter circlePostReplyAdapter, int i2) {
        i = i2;
        adapter = circlePostReplyAdapter;
    }

    @Override
    public final void onClick(View view) {
        // Only selector 0 reaches onLikeClick; every nonzero value, negatives included, goes to
        // onDislikeClick.
        if (i != 0) {
            CirclePostReplyAdapter.HeaderViewHolder.onDislikeClick(adapter, view);
        } else {
            CirclePostReplyAdapter.HeaderViewHolder.onLikeClick(adapter, view);
        }
    }
}
