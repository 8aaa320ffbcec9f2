/*
 * Pairs a BookshelfFragment with a shelf or reading-history item and forwards a dialog click, with
 * the dialog and button index, to a static handler chosen by kind. The item is held as Object and
 * cast on each call, so the kind must match the item's real type.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.content.DialogInterface;

import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem;
import com.melvidex.bilinovel.Bookshelf.Entity.ReadingHistoryItem;

/**
 * OnClickListener bridge for BookshelfFragment dialogs that act on a shelf or history item.
 */
public final class BookshelfDialogClickListener implements DialogInterface.OnClickListener {
    public final /* synthetic */ int kind;
    public final Object item;
    public final BookshelfFragment fragment;

    /**
     * This form always sets kind 1, so an instance built with it can only route to
     * onItemOptionClick.
     */
    public /* synthetic */ BookshelfDialogClickListener(BookshelfFragment fragment, BookshelfItem item) {
        this.kind = 1;
        this.item = item;
        this.fragment = fragment;
    }

    public /* synthetic */ BookshelfDialogClickListener(BookshelfFragment fragment, Object item, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                BookshelfFragment fragment = this.fragment;
                BookshelfFragment.onItemDialogClick((BookshelfItem) item, fragment, dialogInterface, i);
                return;
            case 1:
                BookshelfFragment.onItemOptionClick((BookshelfItem) item, this.fragment, dialogInterface, i);
                return;
            // Kinds other than 0 and 1 treat the item as a ReadingHistoryItem, and a BookshelfItem
            // stored here throws ClassCastException.
            default:
                BookshelfFragment.onHistoryDialogClick(this.fragment, (ReadingHistoryItem) item, dialogInterface, i);
                return;
        }
    }
}
