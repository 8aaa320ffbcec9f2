/*
 * Pauses the Glide requests tied to this RecyclerView while it is dragged or settling, and resumes
 * them once scrolling goes idle, then calls AvatarLoader.resumeVisibleRequests.
 */
package com.melvidex.bilinovel.utlis

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

/**
 * 滚动时暂停图片加载，停止滚动后恢复加载
 */
fun RecyclerView.pauseImageLoadsWhileScrolling() {
    addOnScrollListener(object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // If Glide cannot provide a request manager for the view, the event is ignored.
            val requestManager = runCatching {
                Glide.with(recyclerView)
            }.getOrNull() ?: return
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                requestManager.resumeRequests()
                AvatarLoader.resumeVisibleRequests(recyclerView)
            } else {
                requestManager.pauseRequests()
            }
        }
    })
    // 脱离窗口时恢复加载
    addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}
        // Without this, a list detached mid-scroll would leave its requests paused.
        override fun onViewDetachedFromWindow(v: View) {
            runCatching {
                Glide.with(v).resumeRequests()
            }
        }
    })
}
