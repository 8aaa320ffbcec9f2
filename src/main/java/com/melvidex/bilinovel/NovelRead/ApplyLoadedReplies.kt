package com.melvidex.bilinovel.NovelRead

import com.melvidex.bilinovel.utlis.ToastUtils
import kotlin.jvm.internal.Ref

internal fun ChapterCommentPageController.applyLoadedReplies(
    requestGeneration: Int,
    root: ChapterCommentItem,
    data: ChapterRepliesData,
    loaded: Ref.BooleanRef
) {
    // Results from an older generation are dropped so they cannot overwrite the current list.
    if (generation != requestGeneration) return
    val index = currentComments.indexOfFirst { it.id == root.id }
    if (index < 0) return
    val current = currentComments[index]
    // distinctBy keeps a re-fetched page from duplicating replies; order is by artFloor.
    currentComments[index] = current.copy(
        replies = (current.replies.orEmpty() + data.list).distinctBy { it.id }.sortedBy { it.artFloor },
        replyCount = data.total,
        replyOffset = data.nextOffset
    )
    adapter.setData(currentComments)
    // Lets finishReplyLoad advance toward the target.
    loaded.element = true
    // The offset did not advance and the target is still missing: stop trying to locate it.
    if (
        targetCommentId > 0L &&
        targetRootId == root.id &&
        data.nextOffset <= current.replyOffset &&
        data.nextOffset < data.total &&
        data.list.none { it.id == targetCommentId }
    ) {
        targetRootId = 0L
        ToastUtils.showToast(rootView.context, "\u6682\u65f6\u65e0\u6cd5\u5b9a\u4f4d\u7ae0\u8bc4\uff0c\u8bf7\u4e0b\u62c9\u5237\u65b0\u91cd\u8bd5")
    }
}
