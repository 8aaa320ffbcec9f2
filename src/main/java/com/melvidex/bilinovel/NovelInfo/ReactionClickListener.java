/*
 * Forwards a like or dislike click on the review header to static BookReviewReplyAdapter handlers.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.View;

public final class ReactionClickListener implements View.OnClickListener {
    // selects which handler the click is forwarded to
    public final int id;
    public final BookReviewReplyAdapter adapter;

    public ReactionClickListener(final BookReviewReplyAdapter adapter, final int id) {
        this.id = id;
        this.adapter = adapter;
    }

    @Override
    public final void onClick(final View view) {
        // A non-zero id dislikes the review; 0 likes it.
        if (this.id != 0) {
            BookReviewReplyAdapter.HeaderViewHolder.dislikeReview(this.adapter, view);
        }
        else {
            BookReviewReplyAdapter.HeaderViewHolder.likeReview(this.adapter, view);
        }
    }
}
