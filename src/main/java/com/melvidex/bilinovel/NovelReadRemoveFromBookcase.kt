/*
 * Deletes a bookcase entry by caseid through BookshelfRepository. On success it clears the
 * activity's isInBookcase and currentCaseid, then refreshes the button and shows a toast. This
 * suspend function posts its UI work with runOnUiThread, and it mirrors the add flow's error
 * handling.
 */
package com.melvidex.bilinovel

import com.melvidex.bilinovel.Bookshelf.BookshelfRepository
import com.melvidex.bilinovel.Bookshelf.Entity.DeleteBookcaseRequest
import com.melvidex.bilinovel.utlis.ToastUtils
import kotlin.coroutines.cancellation.CancellationException

internal object NovelReadRemoveFromBookcase {
    suspend fun removeFromBookcase(activity: NovelReadActivity, caseid: Int) {
        try {
            val request = DeleteBookcaseRequest(caseid = caseid)
            val repository = BookshelfRepository(activity)
            val response = repository.remove(request)
            // Both HTTP success and body code 200 are required; otherwise the state stays as it
            // was and only a message is shown.
            if (response.isSuccessful && response.body()?.code == 200) {
                activity.isInBookcase = false
                // Clearing the case id means a later removal needs a fresh id from the server
                // check.
                activity.currentCaseid = null
                activity.runOnUiThread { onRemovedFromBookcase(activity) }
            } else {
                activity.runOnUiThread { showMessage(activity, response.body()?.message ?: "移除失败") }
            }
        } catch (e: CancellationException) {
            // Cancellation is passed on instead of being turned into a network-error toast.
            throw e
        } catch (e: Exception) {
            // Other exceptions are logged and shown as a network error, with state left unchanged.
            e.printStackTrace()
            activity.runOnUiThread { showNetworkError(activity) }
        }
    }

    fun onRemovedFromBookcase(activity: NovelReadActivity) {
        activity.updateBookcaseStatusButton()
        ToastUtils.showToast(activity, "已移除书架")
    }

    fun showMessage(activity: NovelReadActivity, text: String) {
        ToastUtils.showToast(activity, text)
    }

    fun showNetworkError(activity: NovelReadActivity) {
        ToastUtils.showToast(activity, "网络错误，请稍后重试")
    }
}
