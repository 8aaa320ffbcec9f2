/*
 * Delivers a chapter-load Throwable to the reader together with the chapter id and page captured
 * when the request was made, so the handler knows which load failed.
 */
package com.melvidex.bilinovel;

import callbacks.OneArgCallback;

public final class NovelReadErrorCallback implements OneArgCallback {
    public final int mode;
    public final NovelReadActivity activity;
    public final Integer chapterId;
    public final int page;

    public NovelReadErrorCallback(NovelReadActivity novelReadActivity, Integer n, int n2, int n3) {
        this.mode = n3;
        this.activity = novelReadActivity;
        this.chapterId = n;
        this.page = n2;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.mode) {
            // This default matches any mode besides 0 and 1 even though it is listed first. Mode 0
            // is the previous chapter, mode 1 the next chapter, and anything else the current
            // chapter.
            default: {
                return NovelReadActivity.onCurrentChapterLoadResult(this.activity, this.chapterId, this.page, (Throwable)object);
            }
            case 1: {
                return NovelReadActivity.onNextChapterLoadResult(this.activity, this.chapterId, this.page, (Throwable)object);
            }
            case 0: {
                return NovelReadActivity.onPreviousChapterLoadResult(this.activity, this.chapterId, this.page, (Throwable)object);
            }
        }
    }
}
