/*
 * Holds an adapter and one ChapterCommentItem. When invoked with no arguments, it asks the
 * ChapterCommentViewHolder handlers to edit that item (action 0) or delete it (any other action),
 * and returns the handler's result.
 */
package com.melvidex.bilinovel.NovelRead;

import w3.ResultSupplier;

public final class ChapterCommentSupplier implements ResultSupplier {

    // Selects which view holder handler this supplier forwards to.
    public final int action;

    public final ChapterCommentAdapter adapter;
    public final ChapterCommentItem item;

    public ChapterCommentSupplier(ChapterCommentAdapter chapterCommentAdapter, ChapterCommentItem chapterCommentItem, int action) {
        this.action = action;
        this.adapter = chapterCommentAdapter;
        this.item = chapterCommentItem;
    }

    @Override
    public final Object invoke() {
        switch (this.action) {
            case 0:
                ChapterCommentItem chapterCommentItem = this.item;
                return ChapterCommentAdapter.ChapterCommentViewHolder.onEditRequested(this.adapter, chapterCommentItem);
            // Any nonzero code, negative included, requests deletion, so only an exact 0 means
            // edit.
            default:
                ChapterCommentItem chapterCommentItem2 = this.item;
                return ChapterCommentAdapter.ChapterCommentViewHolder.onDeleteRequested(this.adapter, chapterCommentItem2);
        }
    }
}
