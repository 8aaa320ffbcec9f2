/*
 * Removes the whole work via deleteNovel on the IO dispatcher, then closes the activity; on any
 * Exception it only toasts and stays open.
 */
package com.melvidex.bilinovel.author

import android.app.Activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import com.melvidex.bilinovel.utlis.ToastUtils

internal suspend fun AuthorWorkManageActivity.hideNovelAndFinish() {
    try {
        withContext(Dispatchers.IO) {
            AuthorApiCaller.unwrap(api.deleteNovel(articleId))
        }
        ToastUtils.showToast(this, "已下架")
        // RESULT_OK is set before finish so the caller receives it.
        setResult(Activity.RESULT_OK)
        finish()
    } catch (e: Exception) {
        ToastUtils.showToast(this, e.message ?: "失败")
    }
}
