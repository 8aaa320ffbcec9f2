/*
 * Routes book-info results for the reader and detail screens, carrying an index alongside the
 * host. Mode 0 reports a reader load error, mode 1 delivers a loaded BookItem, and any other mode
 * reports a related-book error on the detail screen.
 */
package com.melvidex.bilinovel;

import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem;

import callbacks.OneArgCallback;

public final class NovelErrorCallback implements OneArgCallback {
    public final int mode;
    public final int index;
    public final base.AuthorHost target;

    /**
     * Mind the order: n becomes the index and n2 becomes the mode.
     */
    public NovelErrorCallback(int n, int n2, base.AuthorHost authorHost) {
        this.mode = n2;
        this.index = n;
        this.target = authorHost;
    }

    /**
     * Fixes mode 1, the success path with a BookItem.
     */
    public NovelErrorCallback(NovelReadActivity novelReadActivity, int n) {
        this.mode = 1;
        this.target = novelReadActivity;
        this.index = n;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.mode) {
            case 0: {
                return NovelReadActivity.onBookInfoLoadError(this.index, (NovelReadActivity)this.target, (Throwable)object);
            }
            case 1: {
                return NovelReadActivity.onBookInfoLoaded((NovelReadActivity)this.target, this.index, (BookItem)object);
            }
        }
        return NovelInfoActivity.onRelatedBookLoadError(this.index, (NovelInfoActivity)this.target, (Throwable)object);
    }
}
