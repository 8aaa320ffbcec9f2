/*
 * Lists the current work's drafts: they are fetched on the IO dispatcher, then shown in a dialog
 * where a tap opens that draft in the chapter editor. The neutral button opens a second list with
 * the same labels, where a tap deletes the chosen draft. A load failure or an empty list ends in a
 * toast, and no dialog opens.
 */
package com.melvidex.bilinovel.author

import androidx.lifecycle.lifecycleScope
import com.melvidex.bilinovel.http.Service.AuthorDraftItem
import com.melvidex.bilinovel.utlis.LanguageMaterialDialogBuilder
import com.melvidex.bilinovel.utlis.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun AuthorWorkManageActivity.openDraftPicker() {
    try {
        val drafts = withContext(Dispatchers.IO) { loadDrafts() }
        if (drafts.isEmpty()) {
            ToastUtils.showToast(this, "暂无草稿")
            return
        }
        // labels, items and drafts share indexes, so the which value from either dialog picks the
        // matching draft.
        val labels = drafts.map { "${it.chaptername} (${it.words}字)" }
        val items = labels.toTypedArray()

        LanguageMaterialDialogBuilder(this)
            .setTitle("选择草稿")
            .setItems(items) { _, which -> editDraftItem(drafts, this, which) }
            .setNeutralButton("删除草稿") { _, _ -> showDraftActions(this, items, drafts) }
            .show()
    } catch (e: Exception) {
        ToastUtils.showToast(this, e.message ?: "加载草稿失败")
    }
}

private fun showDraftActions(activity: AuthorWorkManageActivity, items: Array<String>, drafts: List<AuthorDraftItem>) {
    LanguageMaterialDialogBuilder(activity)
        .setTitle("删除草稿")
        .setItems(items) { _, which -> deleteDraftItem(drafts, activity, which) }
        .show()
}

private fun editDraftItem(drafts: List<AuthorDraftItem>, activity: AuthorWorkManageActivity, index: Int) {
    val draft = drafts[index]
    // The editor's result comes back through editorLauncher, which reloads the tree on RESULT_OK.
    activity.editorLauncher.launch(AuthorChapterEditorActivity.createIntent(
        activity, activity.articleId, activity.articleName,
        draft.volumeid, activity.volumes(), draft.draftid,
        draft.chaptername, draft.chaptercontent, draft.isbody
    ))
}

private fun deleteDraftItem(drafts: List<AuthorDraftItem>, activity: AuthorWorkManageActivity, index: Int) {
    val item = drafts[index]
    activity.lifecycleScope.launch {
        activity.deleteDraftAction(item)
    }
}
