/*
 * Click listener shared by several adapters and view holders. It stores an untyped target and
 * argument and, on click, casts both to the types its mode requires and calls the matching static
 * handler with the clicked view. The casts happen only at click time, so a wrong pairing of mode
 * and objects is not caught when the listener is built.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.View;

import com.melvidex.bilinovel.MainFragmentPager.Entity.CarouselItem;
import com.melvidex.bilinovel.chat.PrivateConversation;

import java.util.List;

public final class ClickDispatchListener implements View.OnClickListener {
    public final int i;
    public final Object target;
    public final Object argument;

    public ClickDispatchListener(Object object, int i2, Object object2) {
        i = i2;
        target = object;
        argument = object2;
    }

    @Override
    public final void onClick(View view) {
        // Targets by mode: 0, 4 and the default take a CirclePostReplyAdapter, 1 a ContactAdapter,
        // 2 a QuanziPostAdapter, 3 a BannerViewHolder; the arguments are a Toggle row, a
        // PrivateConversation, a CircleFeedItem, a CarouselItem, a List and a CircleFeedItem for
        // modes 0, 1, 2, 3, 4 and the default.
        switch (i) {
            case 0:
                CirclePostReplyAdapter.ExpandToggleViewHolder.onToggleClick((CirclePostReplyAdapter) target, (CirclePostReplyAdapter.Row.Toggle) argument, view);
                return;
            case 1:
                MentionContactPickerSheet.ContactAdapter.VH.onItemClick((MentionContactPickerSheet.ContactAdapter) target, (PrivateConversation) argument, view);
                return;
            case 2:
                QuanziFragment.QuanziPostAdapter.onItemClicked((QuanziFragment.QuanziPostAdapter) target, (CircleFeedItem) argument, view);
                return;
            case 3:
                BannerAdapter.onItemClick((BannerAdapter.BannerViewHolder) target, (CarouselItem) argument, view);
                return;
            case 4:
                CirclePostReplyAdapter.onReplyListClick((CirclePostReplyAdapter) target, (List) argument, view);
                return;
            default:
                CirclePostReplyAdapter.HeaderViewHolder.onFeedItemClick((CirclePostReplyAdapter) target, (CircleFeedItem) argument, view);
                return;
        }
    }
}
