/*
 * Touch listener whose boolean result comes from the handler it dispatches to; under
 * View.OnTouchListener, that result tells Android whether the event was consumed. Modes 0 and 1
 * cast the host to NovelReadActivity for content and menu touches, and other modes cast it to
 * SearchActivity.
 */
package com.melvidex.bilinovel;

import android.view.MotionEvent;
import android.view.View;

public final class TouchListener implements View.OnTouchListener {
    public final int mode;
    public final base.AuthorHost target;

    public TouchListener(base.AuthorHost authorHost, int n) {
        this.mode = n;
        this.target = authorHost;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (this.mode) {
            case 0: {
                return NovelReadActivity.onContentTouch((NovelReadActivity)this.target, view, motionEvent);
            }
            case 1: {
                return NovelReadActivity.onMenuTouch((NovelReadActivity)this.target, view, motionEvent);
            }
        }
        return SearchActivity.onSearchInputTouch((SearchActivity)this.target, view, motionEvent);
    }
}
