/*
 * Shows a toast with the failed like request's error message after a short failure prefix, and
 * leaves the controller's state untouched.
 */
package com.melvidex.bilinovel.NovelRead

import com.melvidex.bilinovel.utlis.ToastUtils

internal fun ChapterCommentPageController.handleLikeCommentFailure(error: Exception) {
    ToastUtils.showToast(
        this@handleLikeCommentFailure.rootView.context,
        "操作失败: ${error.message}",
    )
}
