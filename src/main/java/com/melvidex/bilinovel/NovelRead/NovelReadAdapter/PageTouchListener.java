/*
 * Routes touch events from a page view to the touch handler of the PageAdapter view holder it was
 * built for, along with a shared GestureDetector. The kind code chosen at construction selects
 * both the holder type and the handler.
 */
package com.melvidex.bilinovel.NovelRead.NovelReadAdapter;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class PageTouchListener implements View.OnTouchListener
{
    public final PageAdapter.PageViewHolder holder;
    /**
     * Picks the handler and also the class the holder is cast to, so it must match the holder's
     * real class or onTouch throws ClassCastException.
     */
    public final int kind;
    public final GestureDetector detector;
    
    public PageTouchListener(final PageAdapter.PageViewHolder holder, final GestureDetector detector, final int kind) {
        this.kind = kind;
        this.holder = holder;
        this.detector = detector;
    }
    
    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        // 0 means the chapter comment page and 1 the reader end page; any other value means the
        // text page. The handler's boolean is returned as the touch-consumed result.
        switch (this.kind) {
            default: {
                return PageAdapter.TextPageViewHolder.handleTouch((PageAdapter.TextPageViewHolder)this.holder, this.detector, view, motionEvent);
            }
            case 0: {
                return PageAdapter.ChapterCommentPageViewHolder.handleTouch((PageAdapter.ChapterCommentPageViewHolder)this.holder, this.detector, view, motionEvent);
            }
            case 1: {
                return PageAdapter.ReaderEndPageViewHolder.handleTouch((PageAdapter.ReaderEndPageViewHolder)this.holder, this.detector, view, motionEvent);
            }
        }
    }
}
