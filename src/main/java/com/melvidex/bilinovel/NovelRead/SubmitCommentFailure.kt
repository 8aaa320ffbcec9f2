/*
 * Controller extension that shows a toast with the submission error's message.
 */
package com.melvidex.bilinovel.NovelRead

import com.melvidex.bilinovel.utlis.ToastUtils

internal fun ChapterCommentPageController.showSubmitCommentFailure(error: Exception) {
    ToastUtils.showToast(rootView.context, "发表失败: ${error.message}")
}
