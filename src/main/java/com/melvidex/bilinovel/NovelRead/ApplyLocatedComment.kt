/*
 * Applies the result of looking up a target comment's thread root: a response where a.d() holds,
 * the code is 200 and the root id is positive stores that root and moves on to the target;
 * otherwise the server message or a fixed fallback is shown.
 */
package com.melvidex.bilinovel.NovelRead

import com.melvidex.bilinovel.http.Service.BaseResponse
import com.melvidex.bilinovel.utlis.ToastUtils
import f4.N_2

internal fun ChapterCommentPageController.applyLocatedComment(
    requestGeneration: Int,
    target: Long,
    response: N_2<BaseResponse<ChapterCommentLocation>>
) {
    if (generation != requestGeneration || targetCommentId != target) return
    val body = response.b
    val rootId = body?.data?.threadRootId ?: 0L
    if (response.a.d() && body?.code == 200 && rootId > 0L) {
        targetRootId = rootId
        advanceToTargetComment()
    } else {
        // Only code 404 clears targetCommentId; other failures leave the target set.
        if (body?.code == 404) targetCommentId = 0L
        ToastUtils.showToast(rootView.context, body?.message ?: "\u6682\u65f6\u65e0\u6cd5\u5b9a\u4f4d\u7ae0\u8bc4\uff0c\u8bf7\u4e0b\u62c9\u5237\u65b0\u91cd\u8bd5")
    }
}
