/*
 * Defers a no-argument call on a captured callback object until invoke runs, picking one of four
 * static handlers by mode. The callback is cast to the type that handler expects, so a mode paired
 * with the wrong kind of object throws ClassCastException at invoke time, not at construction.
 */
package com.melvidex.bilinovel;

import android.view.KeyEvent;
import android.view.View;

import callbacks.ResultSupplier;

public final class ActivityContentSupplier implements ResultSupplier {
    public final int mode;
    public final KeyEvent.Callback callback;

    public ActivityContentSupplier(KeyEvent.Callback callback, int n) {
        this.mode = n;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                return AuthorProfileActivity.createNetworkRequestUtil((AuthorProfileActivity)this.callback);
            }
            case 1: {
                return LoginActivity.clearLoginAnnouncementDialog((LoginActivity)this.callback);
            }
            case 2: {
                return NovelInfoActivity.setupGlassFooter2((View)this.callback);
            }
        }
        // Any mode other than 0, 1 or 2 ends up here and loads the reader settings.
        return NovelReadActivity.loadReaderSettings((NovelReadActivity)this.callback);
    }
}
