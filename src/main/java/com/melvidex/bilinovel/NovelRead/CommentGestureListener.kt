/*
 * Turns a single tap on the comment list into the controller's page-tap callback, unless the tap
 * hits a control. The controller finds the view under the tap point, and then that view's parent
 * chain up to the list is checked. A clickable view on that chain, or a tapped ImageView,
 * suppresses the callback.
 */
package com.melvidex.bilinovel.NovelRead

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

private class CommentGestureListener(controller: ChapterCommentPageController) :
    GestureDetector.SimpleOnGestureListener() {
    private val controller = controller

    override fun onSingleTapUp(event: MotionEvent): Boolean {
        if (!this@CommentGestureListener.controller.isInitialized) return false

        val clickedView = this@CommentGestureListener.controller
            .findViewAt(this@CommentGestureListener.controller.commentRecyclerView, event.x.toInt(), event.y.toInt())
        // Walk up from the tapped view to the list; a clickable view on the way consumes the tap.
        return when {
            generateSequence(clickedView) { it.parent as? View }
                .takeWhile { it != this@CommentGestureListener.controller.commentRecyclerView }
                .any(View::isClickable) -> false
            clickedView is ImageView -> false
            else -> {
                this@CommentGestureListener.controller.onPageTap?.invoke()
                // Every branch returns false, so the tap is reported as not consumed.
                false
            }
        }
    }
}
