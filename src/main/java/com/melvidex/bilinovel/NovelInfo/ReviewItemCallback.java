/*
 * Forwards a single loaded or clicked value to one of three static handlers; the host is either a
 * BookReviewActivity or an ImageView.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.widget.ImageView;

import w3.OneArgCallback;

public final class ReviewItemCallback implements OneArgCallback {
    // selects which call the argument is forwarded to
    public final int id;
    /**
     * KeyEvent.Callback is a type that both Activity and View implement, so this one field can
     * hold either kind of host.
     */
    public final KeyEvent.Callback host;

    public ReviewItemCallback(final KeyEvent.Callback host, final int id) {
        this.id = id;
        this.host = host;
    }

    @Override
    public final Object invoke(final Object o) {
        final int id = this.id;
        // Any id other than 0 or 1 treats the host as an ImageView and the argument as a Drawable
        // backdrop. Ids 0 and 1 need a BookReviewActivity host and a review item.
        if (id != 0) {
            if (id != 1) {
                return BookCoverBackdrop.onBackdropLoaded((ImageView) this.host, (Drawable) o);
            }
            return BookReviewActivity.onReviewUserClicked((BookReviewActivity) this.host, (BookReviewItem) o);
        }
        else {
            return BookReviewActivity.onReviewClicked((BookReviewActivity) this.host, (BookReviewItem) o);
        }
    }
}
