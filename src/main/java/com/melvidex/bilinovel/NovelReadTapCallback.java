/*
 * One-argument reader callback. Mode 0 treats the argument as the tapped PageTapArea and sends it
 * to the tap handler. Any other mode treats it as a Throwable from loading a page.
 */
package com.melvidex.bilinovel;

import com.melvidex.bilinovel.NovelRead.NovelReadAdapter.PageAdapter;

import callbacks.OneArgCallback;

public final class NovelReadTapCallback implements OneArgCallback {
    public final int mode;
    public final NovelReadActivity activity;

    public NovelReadTapCallback(NovelReadActivity novelReadActivity, int n) {
        this.mode = n;
        this.activity = novelReadActivity;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.mode) {
            case 0: {
                return NovelReadActivity.handlePageTap(this.activity, (PageAdapter.PageTapArea)object);
            }
        }
        return NovelReadActivity.onPageLoadError(this.activity, (Throwable)object);
    }
}
