/*
 * Runnable that carries an untyped target and casts it according to mode. Mode 0 runs the
 * application's mobile-ads-initialized notification, mode 1 shows a ViewGroup's content state, and
 * any other mode focuses a SearchActivity's search input.
 */
package com.melvidex.bilinovel;

import android.view.ViewGroup;

public final class MainThreadRunnable implements Runnable {
    public final int mode;
    public final Object target;

    public MainThreadRunnable(Object object, int n) {
        this.mode = n;
        this.target = object;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                BiliNovelApplication.notifyMobileAdsInitialized((BiliNovelApplication)this.target);
                return;
            }
            case 1: {
                NovelInfoActivity.showContentState2((ViewGroup)this.target);
                return;
            }
        }
        SearchActivity.focusSearchInput((SearchActivity)this.target);
    }
}
