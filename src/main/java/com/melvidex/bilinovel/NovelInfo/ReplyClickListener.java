/*
 * Binds one reply item to a click and forwards the click, with the adapter, to one of five reply
 * holder actions.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.View;

public final class ReplyClickListener implements View.OnClickListener {
    // selects which handler the click is forwarded to
    public final int id;
    public final BookReviewReplyAdapter adapter;
    public final BookReplyItem item;

    public ReplyClickListener(final BookReviewReplyAdapter adapter, final BookReplyItem item, final int id) {
        this.id = id;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.id) {
            // Any id outside 0 to 3 dislikes the reply.
            default: {
                BookReviewReplyAdapter.ReplyViewHolder.dislikeReply(this.adapter, this.item, view);
                break;
            }
            // Ids 0 to 3 map to the actions menu, poster profile, reply-to and like, in that
            // order.
            case 3: {
                BookReviewReplyAdapter.ReplyViewHolder.likeReply(this.adapter, this.item, view);
                break;
            }
            case 2: {
                BookReviewReplyAdapter.ReplyViewHolder.replyToItem(this.adapter, this.item, view);
                break;
            }
            case 1: {
                BookReviewReplyAdapter.ReplyViewHolder.openReplyPosterProfile(this.adapter, this.item, view);
                break;
            }
            case 0: {
                BookReviewReplyAdapter.ReplyViewHolder.openReplyActions(this.adapter, this.item, view);
                break;
            }
        }
    }
}
