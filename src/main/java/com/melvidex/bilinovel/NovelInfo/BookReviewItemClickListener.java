/*
 * Binds one review item to a click and forwards the click, together with the adapter and that
 * item, to a static handler. The selector chooses between an adapter-level dispatch and the poster
 * and avatar handlers of the two view holder kinds.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.View;

public final class BookReviewItemClickListener implements View.OnClickListener {
    // selects which handler the click is forwarded to
    public final int id;
    public final BookReviewAdapter adapter;
    public final BookReviewItem item;

    public BookReviewItemClickListener(final BookReviewAdapter adapter, final BookReviewItem item, final int id) {
        this.id = id;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.id) {
            // Any id other than 0 to 3 lands here, on the simple holder's avatar handler.
            default: {
                BookReviewAdapter.SimpleBookReviewViewHolder.forwardSimpleAvatarClick(this.adapter, this.item, view);
                break;
            }
            // Ids 3 and the default serve the simple holder, and ids 1 and 2 serve the full
            // holder. Within each pair, the poster handler comes first and the avatar handler
            // second.
            case 3: {
                BookReviewAdapter.SimpleBookReviewViewHolder.forwardSimplePosterClick(this.adapter, this.item, view);
                break;
            }
            case 2: {
                BookReviewAdapter.BookReviewViewHolder.forwardAvatarClick(this.adapter, this.item, view);
                break;
            }
            case 1: {
                BookReviewAdapter.BookReviewViewHolder.forwardPosterClick(this.adapter, this.item, view);
                break;
            }
            case 0: {
                // Id 0 skips both holders and dispatches the click through the adapter itself.
                BookReviewAdapter.dispatchItemClick(this.adapter, this.item, view);
                break;
            }
        }
    }
}
