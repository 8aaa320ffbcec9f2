/*
 * Shows one chapter's comments on their own screen, with a ChapterCommentPageController doing the
 * loading and display. onCreate goes in order: it checks the token, styles the system bars,
 * inflates the layout and sets up the toolbar. It then reads the article and chapter ids from the
 * intent and hands the feed view to the controller, which is bound to those ids and an optional
 * target comment. onDestroy clears that controller. createIntent is the matching builder: it fills
 * the same extras from a ChapterCommentItem, taking catid as the article id and cmtid as the
 * chapter id.
 */
package com.melvidex.bilinovel.NovelRead

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.isVisible
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import com.melvidex.bilinovel.utlis.applyStatusBarInsetToTopBar
import androidx.appcompat.app.AppCompatActivity

class ChapterCommentsActivity : AppCompatActivity() {
    private var comments: ChapterCommentPageController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the token check fails, the screen closes before any layout or controller exists, so
        // comments stays null.
        if (!TokenUtils.checkTokenAndPrompt(this)) {
            finish()
            return
        }
        applyOpaqueSystemBars(
            statusBarColor = ContextCompat.getColor(this, R.color.novel_detail_surface),
            lightStatusBar = !ThemeUtils.isEffectiveDarkMode(this),
        )
        setContentView(R.layout.activity_chapter_comments)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        applyStatusBarInsetToTopBar(toolbar)
        window.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // A missing chapter name falls back to the default title.
        toolbar.title = intent.getStringExtra(EXTRA_CHAPTER_NAME) ?: "章节评论"
        toolbar.setNavigationOnClickListener { finish() }
        val articleId = intent.getIntExtra(EXTRA_ARTICLE_ID, 0)
        val chapterId = intent.getIntExtra(EXTRA_CHAPTER_ID, 0)
        // Absent int extras read as 0, so an intent without both ids closes the screen here before
        // the controller is created.
        if (articleId <= 0 || chapterId <= 0) {
            finish()
            return
        }
        val root = findViewById<android.view.View>(R.id.chapterCommentsFeed)
        // The edge-to-edge inset listener is only installed on Android 15 and later. Older
        // versions rely on the adjust-resize input mode set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            // Pad the feed's bottom by the navigation bar and IME insets (type mask 10).
            ViewCompat.setOnApplyWindowInsetsListener(root) { view, windowInsets ->
                val bottomInset = windowInsets.getInsets(10).bottom
                view.setPadding(
                    view.paddingLeft,
                    view.paddingTop,
                    view.paddingRight,
                    bottomInset,
                )
                windowInsets
            }
            // This triggers an insets pass so the padding is applied right away, without waiting
            // for the next insets change.
            ViewCompat.requestApplyInsets(root)
        }
        // The feed layout's drawer handle and header are hidden because this screen is not a
        // drawer.
        root.findViewById<android.view.View>(R.id.chapterDrawerHandle).isVisible = false
        root.findViewById<android.view.View>(R.id.chapterDrawerHeader).isVisible = false
        comments = ChapterCommentPageController(
            rootView = root,
        ).apply {
            // A missing target comment id reads as 0L.
            bind(
                articleId = articleId,
                chapterId = chapterId,
                targetCommentId = intent.getLongExtra(EXTRA_TARGET_COMMENT_ID, 0L),
            )
        }
    }

    override fun onDestroy() {
        // The safe call covers the early-finish paths in onCreate, where the controller was never
        // created.
        comments?.clear()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_ARTICLE_ID = "articleId"
        private const val EXTRA_CHAPTER_ID = "chapterId"
        private const val EXTRA_CHAPTER_NAME = "chapterName"
        private const val EXTRA_TARGET_COMMENT_ID = "targetCommentId"

        fun createIntent(
            context: Context,
            comment: ChapterCommentItem,
        ): Intent {
            // For example, an item with catid 5, cmtid 40 and id 900 opens with article 5, chapter
            // 40 and target comment 900.
            return Intent(context, ChapterCommentsActivity::class.java)
                .putExtra(EXTRA_ARTICLE_ID, comment.catid)
                .putExtra(EXTRA_CHAPTER_ID, comment.cmtid)
                .putExtra(EXTRA_TARGET_COMMENT_ID, comment.id)
                .putExtra(EXTRA_CHAPTER_NAME, comment.chapterName ?: "章节评论")
        }
    }
}
