/*
 * Forwards a click to one of two static BookFansActivity handlers, chosen by the integer fixed at
 * construction.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.View;

public final class BookFansClickListener implements View.OnClickListener {
    // selects which handler the click is forwarded to
    public final int id;
    public final BookFansActivity activity;

    public BookFansClickListener(final BookFansActivity activity, final int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        // Any non-zero id loads more; only 0 goes back.
        if (this.id != 0) {
            BookFansActivity.onLoadMoreClicked(this.activity, view);
        }
        else {
            BookFansActivity.onBackClicked(this.activity, view);
        }
    }
}
