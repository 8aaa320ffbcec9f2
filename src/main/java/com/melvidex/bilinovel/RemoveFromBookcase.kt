/*
 * Removes a book from the bookshelf by its case id. The request runs in the calling coroutine, and
 * the bookcase fields are reset there on success. Toasts and button updates are posted to the UI
 * thread.
 */
package com.melvidex.bilinovel

import com.melvidex.bilinovel.Bookshelf.BookshelfRepository
import com.melvidex.bilinovel.Bookshelf.Entity.DeleteBookcaseRequest
import com.melvidex.bilinovel.utlis.ToastUtils
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun NovelInfoActivity.removeFromBookcase(caseid: Int) {
    try {
        val response = BookshelfRepository(this).remove(DeleteBookcaseRequest(caseid))
        // Removal counts only when the HTTP call succeeds and the body code is 200; otherwise the
        // server's message, or a fallback text, is shown.
        if (response.isSuccessful && response.body()?.code == 200) {
            isInBookcase = false
            currentBookcaseCaseId = null
            // -1 is the value used here for no recorded read chapter.
            bookcaseReadChapterId = -1
            runOnUiThread { showRemovedToast() }
        } else {
            runOnUiThread { showBookcaseMessage(response.body()?.message ?: "移除失败") }
        }
    } catch (e: CancellationException) {
        // Rethrown so a cancelled coroutine is not reported as a network error.
        throw e
    } catch (e: Exception) {
        e.printStackTrace()
        runOnUiThread { showNetworkErrorToast() }
    }
}

private fun NovelInfoActivity.showRemovedToast() {
    updateAddToBookcaseButton(false)
    updateStartReadButtonText()
    showBookcaseMessage("已移除书架")
}

private fun NovelInfoActivity.showBookcaseMessage(message: String) {
    ToastUtils.showToast(this, message)
}

private fun NovelInfoActivity.showNetworkErrorToast() {
    ToastUtils.showToast(this, "网络错误，请稍后重试")
}
