/*
 * Shows a fixed reply-load failure toast, with no generation check, so a stale request still shows
 * it.
 */
package com.melvidex.bilinovel.NovelRead

import com.melvidex.bilinovel.utlis.ToastUtils

internal fun ChapterCommentPageController.showReplyLoadFailure() {
    ToastUtils.showToast(rootView.context, "\u56de\u590d\u52a0\u8f7d\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5")
}
