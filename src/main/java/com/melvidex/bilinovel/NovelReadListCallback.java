/*
 * Two-argument callback that receives a chapter List and a String. It passes them, with the
 * captured page index, activity and book id, to the reader's catalog handlers.
 */
package com.melvidex.bilinovel;

import java.util.List;

import callbacks.TwoArgCallback;

public final class NovelReadListCallback implements TwoArgCallback {
    public final int mode;
    public final NovelReadActivity activity;
    public final String bookId;
    public final int pageIndex;

    /**
     * Activity-first argument order selects mode 0, which fetches chapter content.
     */
    public NovelReadListCallback(NovelReadActivity novelReadActivity, int n, String string) {
        this.mode = 0;
        this.activity = novelReadActivity;
        this.pageIndex = n;
        this.bookId = string;
    }

    /**
     * Index-first argument order selects mode 1, which refreshes the chapter content instead.
     */
    public NovelReadListCallback(int n, NovelReadActivity novelReadActivity, String string) {
        this.mode = 1;
        this.pageIndex = n;
        this.activity = novelReadActivity;
        this.bookId = string;
    }

    @Override
    public final Object invoke(Object object, Object object2) {
        switch (this.mode) {
            case 0: {
                return NovelReadActivity.fetchCatalogChapterContent(this.pageIndex, this.activity, this.bookId, (List)object, (String)object2);
            }
        }
        return NovelReadActivity.refreshCatalogChapterContent(this.pageIndex, this.activity, this.bookId, (List)object, (String)object2);
    }
}
