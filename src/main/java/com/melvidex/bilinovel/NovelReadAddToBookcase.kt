/*
 * Builds an add-to-bookcase request from the reader's current book and chapter, sends it through
 * BookshelfRepository, and updates the activity's bookcase flag and button from the reply. The
 * work runs inside a suspend function, and every toast and button update is posted with
 * runOnUiThread. Cancellation is rethrown, and any other exception ends in a network-error toast.
 */
package com.melvidex.bilinovel

import com.melvidex.bilinovel.Bookshelf.BookshelfRepository
import com.melvidex.bilinovel.Bookshelf.Entity.AddBookcaseRequest
import com.melvidex.bilinovel.utlis.ToastUtils
import kotlin.coroutines.cancellation.CancellationException

internal object NovelReadAddToBookcase {
    suspend fun addToBookcase(activity: NovelReadActivity, classid: Int) {
        try {
            // When chapterId is -1, both chapterid and chaptername are null; otherwise the name
            // comes from the first allContentData entry with that id and a non-empty name, or is
            // null.
            val bookcaseRequest = AddBookcaseRequest(
                articleid = activity.articleId,
                articlename = activity.articleName,
                classid = classid,
                chapterid = activity.chapterId.takeIf { it != -1 },
                chaptername = activity.chapterId.takeIf { it != -1 }
                    ?.let { id -> activity.allContentData.firstOrNull { it.chapterid == id && it.chapterName.isNotEmpty() }?.chapterName },
                chapterorder = activity.chapterId.let { id ->
                    var idx = 0
                    var result: Int? = null
                    // chapterorder is the 1-based position across all volumes. With volumes of 3
                    // and 2 chapters, the second chapter of volume two gives 5. It stays null when
                    // no chapter matches.
                    for (vol in activity.chapters) {
                        for (ch in vol.chapterList) {
                            // return@let leaves only the let lambda, handing back the position
                            // found so far plus one.
                            if (ch.chapterid == id) { result = idx + 1; return@let result }
                            idx++
                        }
                    }
                    result
                }
            )
            val repository = BookshelfRepository(activity)
            val response = repository.add(bookcaseRequest)
            // The add counts as done only when the HTTP call succeeds and the body also reports
            // code 200.
            if (response.isSuccessful && response.body()?.code == 200) {
                activity.isInBookcase = true
                // The flag is set before this call, so the activity already holds the new status
                // when it refreshes.
                activity.checkBookInBookcase()
                activity.runOnUiThread { onAddedToBookcase(activity) }
            } else {
                // When the body or its message is null, the fixed failure text is shown instead.
                activity.runOnUiThread { showMessage(activity, response.body()?.message ?: "添加失败") }
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being shown as a
            // network error.
            throw e
        } catch (e: Exception) {
            // Any other exception, including one raised while building the request, is reported as a
            // network error.
            e.printStackTrace()
            activity.runOnUiThread { showNetworkError(activity) }
        }
    }

    fun onAddedToBookcase(activity: NovelReadActivity) {
        activity.updateBookcaseStatusButton()
        ToastUtils.showToast(activity, "添加成功")
    }

    fun showNetworkError(activity: NovelReadActivity) {
        ToastUtils.showToast(activity, "网络错误，请稍后重试")
    }

    fun showMessage(activity: NovelReadActivity, text: String) {
        ToastUtils.showToast(activity, text)
    }
}
