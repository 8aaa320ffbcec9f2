/*
 * Routes clicks on the chapter comment page to four ChapterCommentPageController handlers: hot
 * sort, latest sort, retry after a load error, and submit. The handler is chosen by the action
 * code given at construction.
 */
package com.melvidex.bilinovel.NovelRead;

import android.view.View;

public final class ChapterCommentPageClickListener implements View.OnClickListener {

    // Selects which controller handler this listener forwards to.
    public final int action;

    public final ChapterCommentPageController controller;

    public ChapterCommentPageClickListener(ChapterCommentPageController chapterCommentPageController, int action) {
        this.action = action;
        this.controller = chapterCommentPageController;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                ChapterCommentPageController.onHotSortClick(this.controller, view);
                break;
            case 1:
                ChapterCommentPageController.onLatestSortClick(this.controller, view);
                break;
            case 2:
                ChapterCommentPageController.onLoadErrorRetryClick(this.controller, view);
                break;
            // Code 3 and every other value outside 0 to 2 reach the submit handler, so a listener
            // built with an unexpected code on a sort or retry button triggers submit.
            default:
                ChapterCommentPageController.onSubmitClick(this.controller, view);
                break;
        }
    }
}
