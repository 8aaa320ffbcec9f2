/*
 * Reacts to layout changes in two ways chosen by the action code. Action 0 forwards all nine
 * bounds to a ChapterCommentPageController handler with no filtering. Any other action treats the
 * target as a CarouselLayoutManager and posts a ClickListenerAdapter built with that manager and
 * the number 19 to the view's message queue.
 */
package com.melvidex.bilinovel.NovelRead;

import D.ClickListenerAdapter;

import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class ChapterCommentLayoutChangeListener implements View.OnLayoutChangeListener {

    // Selects which handler this listener forwards to.
    public final int action;

    public final Object target;

    public ChapterCommentLayoutChangeListener(Object target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.action) {
            case 0:
                ChapterCommentPageController.onCommentLayoutChange((ChapterCommentPageController) this.target, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
                break;
            default:
                CarouselLayoutManager layoutManager = (CarouselLayoutManager) this.target;
                // Only react when the bounds actually changed.
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    // Posting queues the work to run after the current message, which includes the
                    // layout pass now in progress. A relayout that leaves all four bounds equal,
                    // such as 0,0,100,50 again, posts nothing.
                    view.post(new ClickListenerAdapter(layoutManager, 19));
                }
                break;
        }
    }
}
