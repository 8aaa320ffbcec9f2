/*
 * Fetches a topic's management state, builds an action popup from its flags, and sends the chosen
 * action to the server. show() loads the state and builds the menu; each entry calls perform()
 * directly, except deletion, which goes through confirmDelete()'s dialog first. A shared loading
 * flag keeps show() and perform() from overlapping. Observing the activity lifecycle lets
 * onDestroy close any open popup or dialog. After a successful action, cached feed content is
 * cleared and onChanged receives whether the topic was deleted.
 */
package com.melvidex.bilinovel.utlis

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BookApiService
import androidx.appcompat.widget.ListPopupWindow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class TopicManagementUi(
    private val activity: AppCompatActivity,
    private val type: String,
    private val id: Long,
    private val onChanged: (Boolean) -> Unit
) : DefaultLifecycleObserver {
    /**
     * Built on first use, not when the object is created.
     */
    private val api: BookApiService by lazy {
        RetrofitClient.getInstance().create(BookApiService::class.java)
    }

    /**
     * Set before each launch and cleared in finally, so a repeat tap during a request is ignored,
     * whether it comes from show or perform.
     */
    private var loading = false
    private var popup: ListPopupWindow? = null
    private var dialog: AlertDialog? = null

    init {
        // Registering in init means callers need not wire up onDestroy themselves.
        activity.lifecycle.addObserver(this)
    }

    fun show(anchor: View, onEdit: (() -> Unit)? = null) {
        // An open delete dialog also blocks reopening the menu, so confirmations cannot stack.
        if (loading || dialog?.isShowing == true) return
        loading = true
        activity.lifecycleScope.launch {
            try {
                val response = api.getTopicManagement(type, id)
                val body = response.body()
                val state = body?.data
                // A non-2xx status, a code other than 200, or missing data all count as failure;
                // the server's message is preferred when present.
                if (!response.isSuccessful || body?.code != 200 || state == null) {
                    ToastUtils.showToast(activity, body?.message ?: "无法获取管理权限，请刷新后重试")
                    return@launch
                }

                // Each toggle offers the opposite of the current flag: istop = 1 yields "untop",
                // istop = 0 yields "top".
                val options = listOf(
                    if (state.isgood > 0) Pair("取消精华", "nogood") else Pair("设为精华", "good"),
                    if (state.istop > 0) Pair("取消置顶", "untop") else Pair("置顶", "top"),
                    if (state.islock > 0) Pair("解除锁定", "unlock") else Pair("锁定", "lock"),
                    Pair("提升", "push"),
                    Pair("删除", "dele")
                )
                // Closes any earlier popup before its reference is replaced below.
                popup?.dismiss()

                // 编辑入口置于操作面板最前，锁定的内容不应再进入编辑链路。
                val actions = mutableListOf<Pair<String, () -> Unit>>()
                // Edit is offered only when a callback exists and islock is exactly 0.
                if (onEdit != null && state.islock == 0) {
                    actions.add(Pair("编辑", onEdit))
                }
                actions.addAll(options.map { (label, key) ->
                    Pair<String, () -> Unit>(label) {
                        // The lambda captures this fetch's state, so ownerId is the value read
                        // when the menu opened.
                        if (key == "dele") confirmDelete(state) else perform(key, state.ownerId)
                    }
                })
                popup = ContentActionPopup.show(anchor, actions)
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation is not reported as a load failure.
                throw e
            } catch (e: Exception) {
                ToastUtils.showToast(activity, "获取管理信息失败，请重试")
            } finally {
                loading = false
            }
        }
    }

    private fun confirmDelete(state: TopicManagementState) {
        // 删除会触发服务端积分/经验回迁，用独立确认层级避免误触发不可逆副作用。
        dialog = LanguageMaterialDialogBuilder(activity)
            .setTitle("删除主题")
            .setMessage("确定删除“${state.title.orEmpty().take(80)}”？\n\n主题、全部回复及相关附件将被删除，已奖励的积分和经验按对应规则扣回。此操作无法撤销。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确认删除") { _, _ ->
                perform("dele", state.ownerId)
            }
            .show()
    }

    private fun perform(action: String, ownerId: Long) {
        if (loading) return
        loading = true
        activity.lifecycleScope.launch {
            try {
                val response = api.manageTopic(type, id, action)
                val body = response.body()
                val result = body?.data
                // Same failure rule as in show: status, code and data must all be valid.
                if (!response.isSuccessful || body?.code != 200 || result == null) {
                    ToastUtils.showToast(activity, body?.message ?: "操作失败，请刷新后重试")
                    return@launch
                }

                // 管理成功后才清理受保护入口缓存。
                CommunityFeedCacheStore.clearProtectedContent()
                // Only book_review topics also invalidate the review lists tied to ownerId.
                if (type == "book_review") {
                    CommunityFeedCacheStore.invalidateBookReviewLists(ownerId.toInt())
                }
                CommunityFeedCacheStore.markContentEdited()
                // RESULT_OK tells the launching screen that something changed.
                activity.setResult(Activity.RESULT_OK)
                ToastUtils.showToast(
                    activity,
                    when {
                        // cleanupPending is checked first, so a deletion with leftover attachments
                        // reports that instead of plain success.
                        result.cleanupPending -> "主题已删除，部分附件清理失败，请查看服务器日志"
                        result.deleted -> "主题已删除"
                        else -> "操作成功"
                    }
                )
                // true only for a deletion, letting the caller tell removal apart from a flag
                // change.
                onChanged.invoke(result.deleted)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The action may already have taken effect, so the message asks for a refresh
                // rather than claiming failure.
                ToastUtils.showToast(activity, "请求未完成，请刷新主题确认结果")
            } finally {
                loading = false
            }
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Dismissing here keeps windows from outliving the activity.
        dialog?.dismiss()
        dialog = null
        popup?.dismiss()
        popup = null
    }
}
