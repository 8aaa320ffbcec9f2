/*
 * Ends a reply load for one root comment by dropping its job and loading flag, then resumes target
 * navigation only if applyLoadedReplies set loaded.
 */
package com.melvidex.bilinovel.NovelRead

import kotlin.jvm.internal.Ref

internal fun ChapterCommentPageController.finishReplyLoad(
    requestGeneration: Int,
    root: ChapterCommentItem,
    loaded: Ref.BooleanRef
) {
    if (generation != requestGeneration) return
    replyJobs.remove(root.id)
    adapter.setReplyLoading(root.id, false)
    if (loaded.element) advanceToTargetComment()
}
