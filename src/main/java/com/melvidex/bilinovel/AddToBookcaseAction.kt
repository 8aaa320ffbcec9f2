/*
 * Adds the current novel to the user's bookcase under the given class id. It reads the locally
 * bookmarked chapter and posts an add request through BookshelfRepository. On success it marks the
 * activity as in-bookcase and asks checkBookInBookcase to refresh the state. All view and toast
 * work goes through runOnUiThread, so run may be called off the main thread.
 */
package com.melvidex.bilinovel

import com.melvidex.bilinovel.Bookshelf.BookshelfRepository
import com.melvidex.bilinovel.Bookshelf.Entity.AddBookcaseRequest
import com.melvidex.bilinovel.utlis.BookmarkManager
import com.melvidex.bilinovel.utlis.ToastUtils
import kotlin.coroutines.cancellation.CancellationException

/**
 * 添加书籍到书架
 */
internal class AddToBookcaseAction(
    private val activity: NovelInfoActivity,
    private val classId: Int
) {
    suspend fun run() {
        try {
            val bookmarkManager = BookmarkManager(activity)
            // An articleId of -1 skips the bookmark lookup, so -1 means "no bookmark" in either
            // case.
            val bookmarkChapterId = if (activity.articleId != -1) {
                bookmarkManager.getBookmarkChapterId(activity.articleId)
            } else -1
            // The -1 marker becomes null, so the request carries no read chapter at all.
            var readChapterId: Int? = if (bookmarkChapterId != -1) bookmarkChapterId else null

            val articleId = activity.articleId
            val articleName = activity.novelTitle.text.toString()
            val request = AddBookcaseRequest(articleId, articleName, classId, readChapterId, null)
            val bookRepository = BookshelfRepository(activity)
            val response = bookRepository.add(request)
            val body = response.body()
            
            // All three checks must pass. An HTTP 200 whose body code is 500 takes the failure
            // branch and shows the server's message.
            if (response.raw().isSuccessful && body != null && body.code == 200) {
                activity.isInBookcase = true
                activity.checkBookInBookcase()
                activity.runOnUiThread {
                    activity.updateAddToBookcaseButton(true)
                    ToastUtils.showToast(activity, "添加成功")
                }
            } else {
                val message = body?.message ?: "添加失败"
                activity.runOnUiThread {
                    ToastUtils.showToast(activity, message)
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating instead of being shown as a
            // network error.
            throw e
        } catch (e: Exception) {
            // Every other exception, not only network ones, shows the same generic network-error toast.
            e.printStackTrace()
            activity.runOnUiThread {
                ToastUtils.showToast(activity, "网络错误，请稍后重试")
            }
        }
    }
}
