/*
 * Hands loaded chapter text to the reader along with the chapter id, page and a boolean flag
 * captured at request time. Mode 0 goes to the previous-chapter handler, and any other mode goes
 * to the next-chapter handler.
 */
package com.melvidex.bilinovel;

import com.melvidex.bilinovel.NovelRead.Entity.TextRequestEntity;

import callbacks.OneArgCallback;

public final class NovelReadTextCallback implements OneArgCallback {
    public final int mode;
    public final NovelReadActivity activity;
    public final Integer chapterId;
    public final int page;
    /**
     * This flag is passed through unchanged; its meaning is decided by the handler.
     */
    public final boolean flag;

    public NovelReadTextCallback(NovelReadActivity novelReadActivity, Integer n, int n2, boolean bl, int n3) {
        this.mode = n3;
        this.activity = novelReadActivity;
        this.chapterId = n;
        this.page = n2;
        this.flag = bl;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.mode) {
            case 0: {
                return NovelReadActivity.onPreviousChapterLoadedForwarder(this.activity, this.chapterId, this.page, this.flag, (TextRequestEntity)object);
            }
        }
        return NovelReadActivity.onNextChapterLoadedForwarder(this.activity, this.chapterId, this.page, this.flag, (TextRequestEntity)object);
    }
}
