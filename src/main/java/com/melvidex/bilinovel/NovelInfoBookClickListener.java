/*
 * Forwards a click to one of eleven static handlers that each take the activity, the book and the
 * clicked view, with the mode choosing the handler. The activity and the book are fixed at
 * construction, so each listener instance is tied to one book and always runs the same handler.
 */
package com.melvidex.bilinovel;

import android.view.View;

import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem;

public final class NovelInfoBookClickListener implements View.OnClickListener {
    public final int mode;
    public final NovelInfoActivity activity;
    /**
     * Passed unchanged to the handler on every click. The listener itself never reads or changes
     * it.
     */
    public final BookItem book;

    public NovelInfoBookClickListener(NovelInfoActivity novelInfoActivity, BookItem bookItem, int mode) {
        this.mode = mode;
        this.activity = novelInfoActivity;
        this.book = bookItem;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Modes 0 to 9 select specific handlers. Mode 10 and any other value, negatives included,
        // are not rejected and run onDetailHeaderClick.
        switch (this.mode) {
            case 0:
                NovelInfoActivity.onCreateBookClick(this.activity, this.book, view);
                break;
            case 1:
                NovelInfoActivity.onBookInfoClick(this.activity, this.book, view);
                break;
            case 2:
                NovelInfoActivity.handleBookItemClick(this.activity, this.book, view);
                break;
            case 3:
                NovelInfoActivity.onSameAuthorHeaderClick(this.activity, this.book, view);
                break;
            case 4:
                NovelInfoActivity.onTranslatorClick(this.activity, this.book, view);
                break;
            case 5:
                NovelInfoActivity.onBookActionClick(this.activity, this.book, view);
                break;
            case 6:
                NovelInfoActivity.onSameProofreaderHeaderClick(this.activity, this.book, view);
                break;
            case 7:
                NovelInfoActivity.onBookLinkClick(this.activity, this.book, view);
                break;
            case 8:
                NovelInfoActivity.onDetailHeaderClick2(this.activity, this.book, view);
                break;
            case 9:
                NovelInfoActivity.onAuthorClick(this.activity, this.book, view);
                break;
            default:
                NovelInfoActivity.onDetailHeaderClick(this.activity, this.book, view);
                break;
        }
    }
}
