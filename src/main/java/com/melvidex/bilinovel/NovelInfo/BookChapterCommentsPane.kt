/*
 * Shows a book's chapter comments under one tab per volume, only for a logged-in user. show()
 * compares the current uid with the owner it recorded last time and calls clear() when they
 * differ, so no state from an earlier identity is reused. With no controller yet, it starts one
 * coroutine that fetches the volumes, inflates the page and controller, builds the tabs and
 * selects the remembered volume. Each tab selection stores that tab's volume id in selectedVolume
 * and passes it to the controller's bindVolume. message() hides the tabs and page behind a status
 * line that can be made clickable.
 */
package com.melvidex.bilinovel.NovelInfo

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.tabs.TabLayout
import com.melvidex.bilinovel.NovelRead.ChapterCommentPageController
import com.melvidex.bilinovel.NovelRead.ChapterCommentVolume
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.cache.ChapterDiscussionRepository
import com.melvidex.bilinovel.http.Service.BookApiService
import com.melvidex.bilinovel.utlis.TokenUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BookChapterCommentsPane(
    internal val activity: AppCompatActivity,
    private val api: BookApiService,
    internal val book: Int,
    initialVolume: Int,
) {

    internal val tabs: TabLayout = activity.findViewById(R.id.commentVolumeTabs)

    internal val host: FrameLayout = activity.findViewById(R.id.bookChapterFeedHost)

    private val status: TextView = activity.findViewById(R.id.volumeStatus)

    var selectedVolume: Int = initialVolume
        private set

    private val discussion = ChapterDiscussionRepository(api)

    internal var controller: ChapterCommentPageController? = null

    private var catalogJob: Job? = null

    private var owner: Long? = null

    init {
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // The tag is the volume id set when the tab was built, so the "all" tab yields 0.
                selectedVolume = tab.tag as Int
                controller?.bindVolume(book, selectedVolume)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) = Unit
        })
    }

    internal fun message(text: String, action: (() -> Unit)? = null) {
        host.visibility = View.GONE
        tabs.visibility = View.GONE
        status.visibility = View.VISIBLE
        status.text = text
        // A null action sets a null listener, which removes any earlier retry or login handler.
        status.setOnClickListener(action?.let { off -> val a = off; View.OnClickListener { a() } })
    }

    fun clear() {
        // The load is cancelled first so that it cannot add a page or tabs after the views below
        // are removed.
        catalogJob?.cancel()
        catalogJob = null
        controller?.clear()
        controller = null
        host.removeAllViews()
        tabs.removeAllTabs()
    }

    fun show() {
        // 切换登录身份（登出/登录/换号）时，旧身份控制器的分页与作用域作废：丢弃后按新身份重建
        val currentUid = if (TokenUtils.isLogin(activity)) TokenUtils.getLoggedInUid(activity) else null
        // owner starts as null, so a first call while logged out keeps nothing to clear.
        if (currentUid != owner) {
            clear()
            owner = currentUid
        }
        if (currentUid == null) {
            message("登录后可查看全部章评，点击登录") { TokenUtils.checkTokenAndPrompt(activity) }
            return
        }
        val viewController = controller
        if (viewController != null) {
            viewController.ensureFresh()
            return
        }
        // Stops a second volume request while one is still running.
        if (catalogJob?.isActive == true) return
        message("正在加载分卷…")
        catalogJob = activity.lifecycleScope.launch {
            try {
                val remote = discussion.volumes(currentUid, book)
                // If the identity changed while the request was suspended, show() finds the new
                // uid differs from owner and calls clear(), which cancels this job, then it starts
                // over.
                if (!TokenUtils.isLogin(activity) || currentUid != TokenUtils.getLoggedInUid(activity)) {
                    show()
                    return@launch
                }
                val page = activity.layoutInflater
                    .inflate(R.layout.item_chapter_comment_page, host, false)
                host.addView(page)
                controller = ChapterCommentPageController(page, bookPage = true)
                // A tab with id 0 is put first; remote volumes 12 and 15 give tabs 0, 12 and 15.
                val volumes = listOf(ChapterCommentVolume(0, "全部")) + remote
                volumes.forEach { volume ->
                    val tab = tabs.newTab()
                    tab.text = volume.name?.takeIf { it.isNotBlank() } ?: "未命名分卷"
                    tab.tag = volume.id
                    // Tabs are added unselected, so the select() below is what first fires
                    // onTabSelected and binds a volume.
                    tabs.addTab(tab, false)
                }
                tabs.visibility = View.VISIBLE
                host.visibility = View.VISIBLE
                status.visibility = View.GONE
                // With selectedVolume 15 the index is 2; an id that is not in the list gives -1,
                // which becomes 0, the "all" tab.
                val index = volumes.indexOfFirst { it.id == selectedVolume }.coerceAtLeast(0)
                tabs.getTabAt(index)?.select()
            } catch (error: CancellationException) {
                // Cancellation from clear() is rethrown so it is not shown as a load failure.
                throw error
            } catch (error: Exception) {
                message("分卷加载失败，点击重试") { show() }
            }
        }
    }
}
