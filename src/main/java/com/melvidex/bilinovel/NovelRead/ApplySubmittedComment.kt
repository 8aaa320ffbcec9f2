/*
 * Handles the result of posting a comment or reply: failures show a toast and stop, while success
 * marks the feed cache edited and sets the success flag, then updates the visible list in place or
 * reloads it.
 */
package com.melvidex.bilinovel.NovelRead

import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.utlis.ToastUtils
import f4.N_2
import kotlin.jvm.internal.Ref

internal fun ChapterCommentPageController.applySubmittedComment(
    response: N_2<AddChapterCommentResponse>,
    parentId: Long,
    successful: Ref.BooleanRef,
    requestArticleId: Int,
    requestGeneration: Int
) {
    if (!response.a.d()) {
        ToastUtils.showToast(rootView.context, "\u7f51\u7edc\u9519\u8bef")
        return
    }
    val body = response.b
    if (body?.code != 200) {
        ToastUtils.showToast(rootView.context, body?.message ?: "\u53d1\u8868\u5931\u8d25")
        return
    }

    CommunityFeedCacheStore.markContentEdited()
    ToastUtils.showToast(rootView.context, if (parentId > 0) "\u56de\u590d\u53d1\u8868\u6210\u529f" else "\u7ae0\u8bc4\u53d1\u8868\u6210\u529f")
    successful.element = true
    // The success flag is set before this check, so a post that lands after the article or
    // generation changed still counts as sent.
    if (requestArticleId != articleId || generation != requestGeneration) return

    val comment = body.data?.comment
    val rootIndex = currentComments.indexOfFirst { it.id == comment?.threadRootId }
    // Only a reply whose thread root is loaded, with no volumeId, is patched in place; every other
    // case refreshes.
    if (volumeId != null || parentId <= 0L || comment == null || rootIndex < 0) {
        refresh()
        return
    }

    val root = currentComments[rootIndex]
    currentComments[rootIndex] = root.copy(
        replyCount = root.replyCount + 1,
        replies = (listOf(comment) + root.replies.orEmpty()).distinctBy { it.id }
    )
    adapter.expandReplies(root.id)
    adapter.setData(currentComments)
    totalComments += 1
    onTotalChanged?.invoke(totalComments)
}
