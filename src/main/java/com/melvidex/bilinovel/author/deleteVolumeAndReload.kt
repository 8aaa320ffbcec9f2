/*
 * Deletes one volume on the IO dispatcher, then toasts and reloads the tree; any Exception becomes
 * a toast.
 */
package com.melvidex.bilinovel.author

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import com.melvidex.bilinovel.utlis.ToastUtils

internal suspend fun AuthorWorkManageActivity.deleteVolumeAndReload(volumeId: Int) {
    try {
        withContext(Dispatchers.IO) {
            AuthorApiCaller.unwrap(api.deleteVolume(articleId, volumeId))
        }
        ToastUtils.showToast(this, "卷已删除")
        // loadTree sits inside the try, so its failures are toasted too.
        loadTree()
    } catch (e: Exception) {
        // A fixed message is used when the exception has none.
        ToastUtils.showToast(this, e.message ?: "删除失败")
    }
}
