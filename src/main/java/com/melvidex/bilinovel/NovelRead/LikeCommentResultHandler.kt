/*
 * Handles the answer to a like or dislike request on a chapter comment. It drops the answer if the
 * controller's generation has changed since the request, and toasts on network or server errors.
 * Otherwise applyReactionResult updates the comment, and the toast reports the outcome.
 */
package com.melvidex.bilinovel.NovelRead

import com.melvidex.bilinovel.utlis.ToastUtils
import f4.N_2

internal fun ChapterCommentPageController.handleLikeCommentResult(
    requestGeneration: Int,
    response: N_2<LikeChapterCommentResponse>,
    commentId: Long,
    targetReaction: Int,
) {
    if (this@handleLikeCommentResult.generation != requestGeneration) return

    if (!response.a.d()) {
        ToastUtils.showToast(this@handleLikeCommentResult.rootView.context, "网络错误")
        return
    }

    val body = response.b
    if (body?.code != 200) {
        ToastUtils.showToast(this@handleLikeCommentResult.rootView.context, body?.message ?: "操作失败")
        return
    }

    // A null result ends the handler without any toast.
    val resultReaction = applyReactionResult(commentId, targetReaction, body.data) ?: return
    ToastUtils.showToast(
        this@handleLikeCommentResult.rootView.context,
        when {
            // A target of 1 whose result is not 1 is reported as the like being withdrawn; any
            // target other than 1 or 2 falls into the last branch.
            targetReaction == 1 && resultReaction == 1 -> "已点赞"
            targetReaction == 1 -> "已取消点赞"
            targetReaction == 2 && resultReaction == 2 -> "已点踩"
            else -> "已取消点踩"
        },
    )
}
