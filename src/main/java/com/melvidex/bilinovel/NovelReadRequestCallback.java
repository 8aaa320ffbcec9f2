/*
 * Completes one chapter text request for the reader. Mode 0 receives the TextRequestEntity and any
 * other mode receives the Throwable. Both paths get the chapter id, page and ChapterLoadFinisher
 * captured with the request, so success and failure finish with the same state.
 */
package com.melvidex.bilinovel;

import com.melvidex.bilinovel.NovelRead.Entity.TextRequestEntity;

import callbacks.OneArgCallback;

public final class NovelReadRequestCallback implements OneArgCallback {
    public final int mode;
    public final NovelReadActivity activity;
    public final Integer chapterId;
    public final int page;
    public final ChapterLoadFinisher callbackState;

    public NovelReadRequestCallback(NovelReadActivity novelReadActivity, Integer n, int n2, ChapterLoadFinisher chapterLoadFinisher, int n3) {
        this.mode = n3;
        this.activity = novelReadActivity;
        this.chapterId = n;
        this.page = n2;
        this.callbackState = chapterLoadFinisher;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.mode) {
            case 0: {
                return NovelReadActivity.handleChapterContentLoaded(this.activity, this.chapterId, this.page, this.callbackState, (TextRequestEntity)object);
            }
        }
        return NovelReadActivity.handleChapterLoadError(this.activity, this.chapterId, this.page, this.callbackState, (Throwable)object);
    }
}
