/*
 * Forwards a Long id received through a one-argument callback to one of three post-opening
 * handlers, chosen by the action code fixed at construction. Codes 0 and 1 go to
 * BookReviewReplyAdapter handlers, and every other code goes to BookReviewAdapter. The adapter
 * passed in must therefore be of the matching subclass, or the cast in invoke throws
 * ClassCastException. The TextView is handed through unchanged alongside the id.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.widget.TextView;

import androidx.recyclerview.widget.Y_2;

public final class BookReviewCountBinder implements w3.OneArgCallback {

    // Selects which adapter handler this callback forwards to.
    public final int action;

    /**
     * Declared with the general type; invoke casts it to whichever subclass the action needs.
     */
    public final Y_2 adapter;

    public final TextView textView;

    public BookReviewCountBinder(Y_2 adapter, TextView textView, int action) {
        this.action = action;
        this.adapter = adapter;
        this.textView = textView;
    }

    @Override
    public final Object invoke(Object value) {
        int action = this.action;
        // Unboxing this to long in any branch throws NullPointerException if the callback receives
        // null.
        Long id = (Long) value;
        switch (action) {
            case 0:
                long postId = id;
                return BookReviewReplyAdapter.openReviewCirclePost((BookReviewReplyAdapter) this.adapter, this.textView, postId);
            case 1:
                long replyPostId = id;
                return BookReviewReplyAdapter.openReplyCirclePost((BookReviewReplyAdapter) this.adapter, this.textView, replyPostId);
            default:
                long linkPostId = id;
                return BookReviewAdapter.openCirclePostFromLink((BookReviewAdapter) this.adapter, this.textView, linkPostId);
        }
    }
}
