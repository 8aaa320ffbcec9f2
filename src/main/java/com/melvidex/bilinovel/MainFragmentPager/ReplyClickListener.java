/*
 * Click listener bound to one reply item that forwards a click, with the adapter, that item and
 * the clicked view, to one of five static ReplyViewHolder handlers.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.View;

public final class ReplyClickListener implements View.OnClickListener {
    public final int i;
    public final CirclePostReplyAdapter adapter;
    public final CircleReplyItem item;

    public ReplyClickListener(CirclePostReplyAdapter circlePostReplyAdapter, CircleReplyItem circleReplyItem, int i2) {
        i = i2;
        adapter = circlePostReplyAdapter;
        item = circleReplyItem;
    }

    @Override
    public final void onClick(View view) {
        // 0 calls onReplyAvatarClick, 1 onReplyNameClick, 2 onReplyLikeClick, 3
        // onReplyDislikeClick; any other value, negatives included, reaches onReplyMoreClick.
        switch (i) {
            case 0:
                CirclePostReplyAdapter.ReplyViewHolder.onReplyAvatarClick(adapter, item, view);
                return;
            case 1:
                CirclePostReplyAdapter.ReplyViewHolder.onReplyNameClick(adapter, item, view);
                return;
            case 2:
                CirclePostReplyAdapter.ReplyViewHolder.onReplyLikeClick(adapter, item, view);
                return;
            case 3:
                CirclePostReplyAdapter.ReplyViewHolder.onReplyDislikeClick(adapter, item, view);
                return;
            default:
                CirclePostReplyAdapter.ReplyViewHolder.onReplyMoreClick(adapter, item, view);
                return;
        }
    }
}
