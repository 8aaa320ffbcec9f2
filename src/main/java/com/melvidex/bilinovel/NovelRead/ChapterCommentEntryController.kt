/*
 * Shows a chapter's comment count on the reader's comment entry and opens a bottom-sheet comment
 * drawer when the entry is tapped. bind() shows any cached count at once, then starts an IO
 * coroutine that asks ChapterDiscussionRepository for a fresh count and writes it back on the main
 * thread. The caller owns countCache, which is keyed by user, article and chapter and is shared
 * with the drawer's total callback. boundKey records the chapter bound most recently, so replies
 * for older bindings are dropped. release() cancels the pending request and removes the click
 * listener.
 */
package com.melvidex.bilinovel.NovelRead

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.melvidex.bilinovel.NovelRead.Entity.TextEntity
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.cache.ChapterDiscussionRepository
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BookApiService
import com.melvidex.bilinovel.utlis.FrostedSheetDialog
import com.melvidex.bilinovel.utlis.TokenUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class ChapterCommentEntryController(
    private val rootView: View,
    private val countCache: MutableMap<String, Int>
) {
    private val entryView: View = rootView.findViewById(R.id.chapterCommentEntry)
    private val commentCount: TextView = rootView.findViewById(R.id.tvChapterCommentCount)
    private val apiService = RetrofitClient.getInstance().create(BookApiService::class.java)
    private val discussion = ChapterDiscussionRepository(apiService)
    private var countJob: Job? = null
    /**
     * Key of the chapter bound last; async results compare their own key against it before
     * touching the label.
     */
    private var boundKey = ""

    fun bind(commentEntity: TextEntity) {
        val key = cacheKey(commentEntity.articleid, commentEntity.chapterid)
        boundKey = key
        // Shows the cached count, or 0 if none is cached, before the network reply arrives.
        commentCount.text = formatCommentCount(countCache[key] ?: 0)
        entryView.setOnClickListener { showChapterCommentDrawer(commentEntity) }
        loadCommentCount(commentEntity)
    }

    fun release() {
        countJob?.cancel()
        entryView.setOnClickListener(null)
    }

    private fun loadCommentCount(commentEntity: TextEntity) {
        // The old job is cancelled before the early returns, so it cannot overwrite the label for
        // the new chapter.
        countJob?.cancel()
        if (commentEntity.articleid <= 0 || commentEntity.chapterid <= 0) {
            return
        }
        // With no logged-in uid, no request is made and the label keeps the cached or zero count.
        val uid = TokenUtils.getLoggedInUid(rootView.context) ?: return
        val requestKey = boundKey
        countJob = CoroutineScope(Dispatchers.IO).launch {
            try {
                val count = discussion.count(uid, commentEntity.articleid, commentEntity.chapterid)
                withContext(Dispatchers.Main) {
                    // If bind() ran again while this request was in flight, boundKey has changed
                    // and the result is ignored.
                    if (requestKey == boundKey) {
                        countCache[requestKey] = count
                        commentCount.text = formatCommentCount(count)
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled job is not handled as a failed request
                // below.
                throw e
            } catch (e: Exception) {
                // On any other failure, the label falls back to the cached count for this key, or
                // 0.
                withContext(Dispatchers.Main) {
                    if (requestKey == boundKey) {
                        commentCount.text = formatCommentCount(countCache[requestKey] ?: 0)
                    }
                }
            }
        }
    }

    private fun showChapterCommentDrawer(commentEntity: TextEntity) {
        val context = rootView.context
        val dialog = FrostedSheetDialog(context, 0, null, true)
        val commentView = LayoutInflater.from(context)
            .inflate(R.layout.item_chapter_comment_page, null, false) as ChapterCommentLayout
        // The drawer's total is always written to the cache, but the label changes only if this
        // chapter is still bound.
        val pageController = ChapterCommentPageController(
            rootView = commentView,
            onTotalChanged = { count ->
                val key = cacheKey(commentEntity.articleid, commentEntity.chapterid)
                countCache[key] = count
                if (key == boundKey) {
                    commentCount.text = formatCommentCount(count)
                }
            },
            editorParentWindow = dialog.window
        )
        dialog.setContentView(commentView)
        val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)!!
        bottomSheet.background = ColorDrawable(Color.TRANSPARENT)
        val params = bottomSheet.layoutParams
        // The sheet takes 78% of the screen height, e.g. 2000 px gives 1560 px.
        params.height = (context.resources.displayMetrics.heightPixels * 0.78f).toInt()
        bottomSheet.layoutParams = params
        // The sheet opens fully expanded and cannot be dragged, so the close button is the way
        // out.
        dialog.behavior.apply {
            skipCollapsed = true
            isDraggable = false
            state = BottomSheetBehavior.STATE_EXPANDED
        }
        dialog.window?.let { window ->
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            // Keep the reader's hidden system bars hidden while the sheet is shown.
            val rootInsets = ViewCompat.getRootWindowInsets(rootView)
            if (rootInsets != null) {
                val insetsController = WindowCompat.getInsetsController(window, window.decorView)
                insetsController.systemBarsBehavior =
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                // Each bar is hidden only if it is hidden in the reader's own window.
                if (!rootInsets.isVisible(WindowInsetsCompat.Type.navigationBars())) {
                    insetsController.hide(WindowInsetsCompat.Type.navigationBars())
                }
                if (!rootInsets.isVisible(WindowInsetsCompat.Type.statusBars())) {
                    insetsController.hide(WindowInsetsCompat.Type.statusBars())
                }
            }
        }
        dialog.findViewById<View>(R.id.ivClose)?.setOnClickListener {
            // The dialog closes only when hideCommentKeyboard() returns false; otherwise a tap
            // only hides the keyboard.
            if (!commentView.hideCommentKeyboard()) {
                dialog.cancel()
            }
        }
        // Clears the page controller when the dialog is dismissed, whether it was closed or
        // cancelled.
        dialog.setOnDismissListener { pageController.clear() }
        pageController.bind(commentEntity.articleid, commentEntity.chapterid)
        dialog.show()
    }

    private fun cacheKey(articleId: Int, chapterId: Int): String {
        // Uid 42, article 7, chapter 3 gives "42:7-3"; with no login it gives "0:7-3", so each
        // account has its own cached counts.
        return "${TokenUtils.getLoggedInUid(rootView.context) ?: 0L}:$articleId-$chapterId"
    }

    /**
     * For example, 5 becomes "5条章评".
     */
    private fun formatCommentCount(count: Int): String = "${count}条章评"
}
