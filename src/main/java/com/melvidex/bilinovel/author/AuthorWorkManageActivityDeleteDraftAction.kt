/*
 * Deletes one draft on the IO dispatcher and shows either success or the exception's message in a
 * toast, without refreshing the draft list or the tree.
 */
package com.melvidex.bilinovel.author

import com.melvidex.bilinovel.http.Service.AuthorDraftItem
import com.melvidex.bilinovel.utlis.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AuthorWorkManageActivity.deleteDraftAction(item: AuthorDraftItem) {
    try {
        withContext(Dispatchers.IO) { deleteDraftRequest(item) }
        ToastUtils.showToast(this, "已删除")
    } catch (e: Exception) {
        ToastUtils.showToast(this, e.message ?: "失败")
    }
}
