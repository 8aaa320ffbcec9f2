/*
 * Dispatches clicks on one chapter comment row to handlers in ChapterCommentAdapter. Both the
 * adapter and the specific ChapterCommentItem are bound at construction, so each listener instance
 * serves a single item. Codes 0 through 5 go to the ChapterCommentViewHolder handlers for the
 * whole row, avatar, user name, like, reply and more menu. Every other code goes to the
 * ThreadViewHolder thread handler. Because the item field is final, a row rebound to a different
 * item needs a new listener, or its clicks keep acting on the old item.
 */
package com.melvidex.bilinovel.NovelRead;

import android.view.View;

public final class ChapterCommentClickListener implements View.OnClickListener {

    // Selects which view holder handler this listener forwards to.
    public final int action;

    public final ChapterCommentAdapter adapter;
    /**
     * Every branch passes this same item, whatever the row currently shows.
     */
    public final ChapterCommentItem item;

    public ChapterCommentClickListener(ChapterCommentAdapter chapterCommentAdapter, ChapterCommentItem chapterCommentItem, int action) {
        this.action = action;
        this.adapter = chapterCommentAdapter;
        this.item = chapterCommentItem;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                ChapterCommentItem chapterCommentItem = this.item;
                ChapterCommentAdapter.ChapterCommentViewHolder.onItemClick(this.adapter, chapterCommentItem, view);
                break;
            case 1:
                ChapterCommentItem chapterCommentItem2 = this.item;
                ChapterCommentAdapter.ChapterCommentViewHolder.onAvatarClick(this.adapter, chapterCommentItem2, view);
                break;
            case 2:
                ChapterCommentItem chapterCommentItem3 = this.item;
                ChapterCommentAdapter.ChapterCommentViewHolder.onUserNameClick(this.adapter, chapterCommentItem3, view);
                break;
            case 3:
                ChapterCommentItem chapterCommentItem4 = this.item;
                ChapterCommentAdapter.ChapterCommentViewHolder.onLikeClick(this.adapter, chapterCommentItem4, view);
                break;
            case 4:
                ChapterCommentItem chapterCommentItem5 = this.item;
                ChapterCommentAdapter.ChapterCommentViewHolder.onReplyClick(this.adapter, chapterCommentItem5, view);
                break;
            case 5:
                ChapterCommentItem chapterCommentItem6 = this.item;
                ChapterCommentAdapter.ChapterCommentViewHolder.onMoreClick(this.adapter, chapterCommentItem6, view);
                break;
            // Reached by any code outside 0 to 5.
            default:
                ChapterCommentItem chapterCommentItem7 = this.item;
                ChapterCommentAdapter.ThreadViewHolder.onThreadClick(this.adapter, chapterCommentItem7, view);
                break;
        }
    }
}
