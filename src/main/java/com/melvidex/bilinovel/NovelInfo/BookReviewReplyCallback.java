/*
 * Adapts a one-argument callback into a post-id lookup on a BookReviewReplyAdapter: action 0 looks
 * up by an Integer floor, and any other action looks up by a String poster.
 */
package com.melvidex.bilinovel.NovelInfo;

public final class BookReviewReplyCallback implements w3.OneArgCallback {

    // Selects which adapter handler this callback forwards to.
    public final int action;

    public final BookReviewReplyAdapter adapter;

    public BookReviewReplyCallback(BookReviewReplyAdapter bookReviewReplyAdapter, int action) {
        this.action = action;
        this.adapter = bookReviewReplyAdapter;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.action) {
            case 0:
                // The value must be an Integer here: a String throws ClassCastException, and null
                // throws NullPointerException on unboxing.
                int floor = (Integer) value;
                return BookReviewReplyAdapter.lookupPostIdByFloor(this.adapter, floor);
            default:
                return BookReviewReplyAdapter.lookupPostIdByPoster(this.adapter, (String) value);
        }
    }
}
