package com.melvidex.bilinovel.MainFragmentPager;

import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.C0_2;

import com.melvidex.bilinovel.Bookshelf.Entity.ReadingHistoryItem;
import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem;
import com.melvidex.bilinovel.NovelRead.NovelReadAdapter.ContinuousScrollAdapter;
import com.melvidex.bilinovel.NovelRead.NovelReadAdapter.TextAdapter;

/**
 * Single-argument callback for a reading history entry in BookshelfFragment
 * or for an image loaded into a reader view holder, depending on {@code kind}.
 */
public final class BookshelfItemLambda implements w3.l_2 {
    /**
     * Picks the target: 0 for reading history, 1 for the continuous-scroll image holder, anything
     * else for the text image holder.
     */
    public final int kind;
    public final Object owner;
    public final Object item;
    public final int position;

    /**
     * Always kind 0. owner must be the BookshelfFragment that receives the loaded BookItem for
     * this position.
     */
    public BookshelfItemLambda(BookshelfFragment owner, int position, ReadingHistoryItem item) {
        this.kind = 0;
        this.owner = owner;
        this.position = position;
        this.item = item;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return BookshelfFragment.onHistoryBookLoaded((BookshelfFragment) this.owner, this.position, (ReadingHistoryItem) this.item, (BookItem) obj);
            case 1:
                return ContinuousScrollAdapter.ImageViewHolder.onImageDrawableLoaded((ContinuousScrollAdapter.ImageViewHolder) this.owner, (String) this.item, this.position, (Drawable) obj);
            default:
                return TextAdapter.ImageViewHolder.onImageDrawableLoaded((TextAdapter.ImageViewHolder) this.owner, (String) this.item, this.position, (Drawable) obj);
        }
    }

    /** Used by the reader's image view holders; {@code kind} selects the holder type. */
    public BookshelfItemLambda(C0_2 adapter, String query, int page, int kind) {
        // Pass 1 or 2 here. A kind of 0 would cast the adapter to BookshelfFragment and the query
        // to ReadingHistoryItem, and fail on invoke.
        this.kind = kind;
        this.owner = adapter;
        this.item = query;
        this.position = page;
    }
}
