/*
 * Shows the fixed locate-failure toast, but only when the request's generation still matches the
 * controller's.
 */
package com.melvidex.bilinovel.NovelRead

import com.melvidex.bilinovel.utlis.ToastUtils

internal fun ChapterCommentPageController.showLocateFailure(requestGeneration: Int) {
    if (generation != requestGeneration) return
    ToastUtils.showToast(rootView.context, "\u6682\u65f6\u65e0\u6cd5\u5b9a\u4f4d\u7ae0\u8bc4\uff0c\u8bf7\u4e0b\u62c9\u5237\u65b0\u91cd\u8bd5")
}
