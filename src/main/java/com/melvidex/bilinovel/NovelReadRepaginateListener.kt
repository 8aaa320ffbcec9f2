/*
 * Runs a single repagination once the reader container has been laid out, and only when horizontal
 * reading is active and content is loaded.
 */
package com.melvidex.bilinovel

import android.view.ViewTreeObserver

import com.melvidex.bilinovel.utlis.ReaderPageCurlContainer

/** 阅读区域尺寸稳定后执行重分页。 */
class NovelReadRepaginateListener(
    private val container: ReaderPageCurlContainer,
    private val activity: NovelReadActivity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Unregistering first makes each registration fire only once, even when the method returns
        // early.
        container.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // Skips the work while the activity is closing or destroyed, outside horizontal mode, or
        // when there is no adapter or content.
        if (activity.isFinishing || activity.isDestroyed || !activity.isHorizontalMode() || activity.pageAdapter == null || activity.allContentData.isEmpty()) return
        activity.resetRenderedOverflowGuard()
        activity.repaginateContent(activity.readerParagraphPadding())
    }
}
