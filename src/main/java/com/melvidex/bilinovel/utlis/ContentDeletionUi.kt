/*
 * Asks the user to confirm deleting a review, topic, chapter comment or reply, then calls the
 * matching delete endpoint and refreshes the community caches. confirm is the entry point: it
 * checks login, shows the dialog, and its confirm button hands off to perform. perform runs in the
 * activity's lifecycle scope, and the shared loading flag keeps two requests from overlapping. On
 * success it clears or marks the feed caches, sets RESULT_OK and passes the server result to
 * onDeleted. The class registers itself as a lifecycle observer so the dialog is dismissed when
 * the activity is destroyed.
 */
package com.melvidex.bilinovel.utlis

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BookApiService
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class ContentDeletionUi(private val activity: AppCompatActivity, private val onDeleted: (ReplyDeletionResult) -> Unit) : DefaultLifecycleObserver {
    private val api by lazy {
        RetrofitClient.getService(BookApiService::class.java)
    }
    private var dialog: AlertDialog? = null
    /**
     * Set before the request starts and cleared in finally, so taps made while a delete is in
     * flight are ignored.
     */
    private var loading = false

    init {
        activity.lifecycle.addObserver(this)
    }

    private fun perform(type: String, id: Long, topicId: Long) {
        if (loading) return
        loading = true
        activity.lifecycleScope.launch {
            try {
                // Reviews and topics, chapter comments and other replies each have their own endpoint
                val response = if (type == "book_review" || type == "circle_topic") api.deleteOwnedTopic(type, id)
                else if (type == "chapter_comment") api.deleteOwnedChapterComment(id)
                else api.deleteManagedReply(type, id, topicId)
                val body = response.body()
                val d = body?.data
                // Any of these counts as failure: HTTP error, no body, a non-200 code, missing
                // data or deleted false; the server's message is shown when there is one, else a
                // generic retry hint.
                if (!response.isSuccessful || body == null || body.code != 200 || d == null || !d.deleted) {
                    ToastUtils.showToast(activity, body?.message ?: "删除失败，请刷新后重试")
                    return@launch
                }
                CommunityFeedCacheStore.clearProtectedContent()
                // Only review-related types have their book review lists invalidated, keyed by the
                // owner id that the server returns.
                if (type == "book_review" || type == "book_reply") CommunityFeedCacheStore.invalidateBookReviewLists(d.ownerId.toInt())
                CommunityFeedCacheStore.markContentEdited()
                // RESULT_OK tells the screen that opened this activity that content changed.
                activity.setResult(Activity.RESULT_OK)
                ToastUtils.showToast(activity, if (d.cleanupPending) "内容已删除，部分附件待清理" else "删除成功")
                onDeleted(d)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ToastUtils.showToast(activity, "请求未完成，请刷新确认内容是否已删除")
            } finally {
                loading = false
            }
        }
    }

    fun confirm(type: String, id: Long, topicId: Long = 0) {
        // Does nothing while a request is running, while the dialog is already open, or when the
        // token check fails.
        if (loading || dialog?.isShowing == true || !TokenUtils.checkTokenAndPrompt(activity)) return
        // Reviews and topics warn that all replies go with them, while other types warn about
        // their sub-replies.
        val topic = type == "book_review" || type == "circle_topic"
        val label = when (type) {
            "book_review" -> "书评"; "circle_topic" -> "帖子"; "chapter_comment" -> "章评"; else -> "回复"
        }
        dialog = LanguageMaterialDialogBuilder(activity).setTitle("删除$label")
            .setMessage("确定删除这条$label${if (topic) "及全部回复" else "及其下级回复"}？\n\n被删除内容的发布奖励（积分和经验）将分别从各发布者账户扣回。此操作无法撤销。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认删除") { _, _ -> perform(type, id, topicId) }.show()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Dismissing on destroy keeps the dialog window from outliving its activity.
        dialog?.dismiss()
        dialog = null
    }
}
