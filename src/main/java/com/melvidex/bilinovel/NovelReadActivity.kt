/*
 * Shows one book's chapters either as turnable pages in a horizontal list, optionally with a
 * page-curl animation, or as one continuous vertical list. Intent extras feed openBook, which
 * suspends on NetworkRequestUtil callbacks to load the catalog. It then picks a chapter and has
 * openChapter turn the chapter text into TextEntity rows in allContentData. renderContent either
 * paginates those rows into currentPages or hands them to the scroll adapter, and neighbouring
 * chapters are later added at either end of the loaded content. Page, chapter and scroll state
 * (currentPage, chapterId) drive the footer, the seek bar, the bookmark saved through
 * BookmarkManager and the progress sent to the bookshelf. The settings panel writes to the
 * "settings" preferences and then re-applies typography, colours or scroll mode to what is shown.
 */
package com.melvidex.bilinovel

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.NovelInfo.BookReviewActivity
import com.melvidex.bilinovel.NovelRead.Entity.TextEntity
import com.melvidex.bilinovel.NovelRead.Entity.TextRequestEntity
import com.melvidex.bilinovel.NovelRead.NovelReadAdapter.ContinuousScrollAdapter
import com.melvidex.bilinovel.NovelRead.NovelReadAdapter.PageAdapter
import com.melvidex.bilinovel.NovelRead.NovelReadAdapter.ReaderTapOverlayHost
import com.melvidex.bilinovel.catalogFragment.BottomSheetFragment
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterEntity
import com.melvidex.bilinovel.ads.ReaderBannerController
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.utlis.BackgroundType
import com.melvidex.bilinovel.utlis.BackgroundUtils
import com.melvidex.bilinovel.utlis.BookmarkManager
import com.melvidex.bilinovel.utlis.ChapterNavigator
import com.melvidex.bilinovel.utlis.ChineseConverter
import com.melvidex.bilinovel.utlis.ContentPaginator
import com.melvidex.bilinovel.utlis.KEY_READER_LINE_SPACING_EXTRA_DP
import com.melvidex.bilinovel.utlis.KEY_READER_PARAGRAPH_SPACING_DP
import com.melvidex.bilinovel.utlis.ReaderPageCurlContainer
import com.melvidex.bilinovel.utlis.ReaderPageCurlView
import com.melvidex.bilinovel.utlis.ReaderPageTurnDirection
import com.melvidex.bilinovel.utlis.ReaderScrollMode
import com.melvidex.bilinovel.utlis.ReaderTheme
import com.melvidex.bilinovel.utlis.ReaderThemeManager
import com.melvidex.bilinovel.utlis.ReaderToggleSwitchHelper
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.isReaderCenterLine
import com.melvidex.bilinovel.utlis.readerLineSpacingFromProgress
import com.melvidex.bilinovel.utlis.readerLineSpacingProgress
import com.melvidex.bilinovel.utlis.readerParagraphSpacingDp
import com.melvidex.bilinovel.utlis.readerParagraphSpacingFromProgress
import com.melvidex.bilinovel.utlis.readerParagraphSpacingProgress
import com.melvidex.bilinovel.utlis.readerTextLineSpacingExtraDp
import com.melvidex.bilinovel.utlis.redirectForReadLogin
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs

/**
 * 小说阅读页：整页翻页或连续滚动阅读一本书的章节。
 *
 * Started with the extras articleId, chapterId, articleName, articlePoster, articleAuthor,
 * articleIntro and chapterOrder. A catalog pick arrives through onNewIntent.
 */
class NovelReadActivity : AppCompatActivity(), ReaderTapOverlayHost {

    /**
     * 0 means no book; saveReadingPosition writes nothing while articleId or chapterId is not
     * positive.
     */
    var articleId = 0
    var articleName = ""
    /**
     * The chapter the reader is in now; it starts at -1 and moves as pages or rows from another
     * loaded chapter come into view, not only when a chapter is opened.
     */
    var chapterId = -1
    private var articlePoster = ""
    private var articleAuthor = ""
    private var articleIntro = ""
    /** 1-based position of chapterId in the whole catalog (0 = unknown). */
    private var chapterOrder = 0

    /** 目录（按卷） */
    var chapters: List<ChapterEntity> = emptyList()

    /** 已加载章节的全部内容实体 */
    val allContentData = mutableListOf<TextEntity>()
    /**
     * Shelf entry id for this book; openBook resets it to null, and progress sync and removal from
     * the shelf only run while it is non-null.
     */
    var currentCaseid: Int? = null
    var isInBookcase = false
    /**
     * After applyScrollMode exactly one of pageAdapter and scrollAdapter is non-null: pageAdapter
     * in horizontal modes, scrollAdapter in vertical mode.
     */
    var pageAdapter: PageAdapter? = null
    private var scrollAdapter: ContinuousScrollAdapter? = null

    /** 整页模式下当前的分页结果 */
    private val currentPages = mutableListOf<List<TextEntity>>()
    /**
     * Index into currentPages, which can hold pages of several loaded chapters; chapterPageIndex
     * turns it into a position within the current chapter.
     */
    private var currentPage = 0

    private lateinit var network: NetworkRequestUtil
    private lateinit var paginator: ContentPaginator
    private lateinit var bookmarkManager: BookmarkManager
    /**
     * Lazy, so the preferences are first read in onCreate, once the activity has a context.
     */
    private val settings by lazy { getSharedPreferences("settings", Context.MODE_PRIVATE) }

    private var scrollMode = ReaderScrollMode.VERTICAL
    private var pageTurnDirection = ReaderPageTurnDirection.LEFT_TO_RIGHT
    private var fontSize = DEFAULT_FONT_SIZE
    /**
     * Only a starting value; applyReaderColors replaces it with the saved reader font colour
     * before anything is drawn.
     */
    private var textColor = Color.parseColor("#2F2A22")

    /**
     * Each new catalog or chapter load cancels this job first, so only the newest request can
     * write into allContentData.
     */
    private var loadJob: Job? = null
    /**
     * At most one neighbour chapter loads at a time; the flag is cleared in loadNeighbourChapter's
     * finally block and again when openChapter succeeds.
     */
    private var loadingNeighbour = false
    private var neighbourJob: Job? = null
    /**
     * Pixels taken off the page height when paginating; onPageOverflow adds each measured overflow
     * to it and resetRenderedOverflowGuard sets it back to 0.
     */
    private var overflowSlackPx = 0
    /**
     * Counts overflow-driven repaginations since the last reset, capped by
     * MAX_OVERFLOW_REPAGINATIONS (3) so a page that keeps overflowing cannot repaginate forever.
     */
    private var overflowRepaginations = 0
    /**
     * Chapter last sent to the bookshelf; -1 never matches a real chapter, so the first unforced
     * sync after openBook always goes out.
     */
    private var lastSyncedChapterId = -1

    private lateinit var backgroundLayer: View
    private lateinit var viewport: ReaderPageCurlContainer
    private lateinit var recyclerView: RecyclerView
    private lateinit var curlView: ReaderPageCurlView
    private lateinit var inlineHeader: TextView
    private lateinit var inlineFooter: TextView
    private lateinit var loadingLayout: View
    private lateinit var loadingProgress: ProgressBar
    private lateinit var loadingText: TextView
    private lateinit var topBar: View
    private lateinit var bottomBar: View
    private lateinit var bottomSetting: View
    private lateinit var bookcaseStatus: TextView
    private lateinit var pageSeekBar: SeekBar
    private lateinit var pageLabel: TextView
    private lateinit var nightModeButton: TextView
    private lateinit var autoPageButton: TextView
    private var autoPaging = false
    /**
     * Reposts itself every AUTO_PAGE_INTERVAL_MS (15 s) while autoPaging is on. Vertical mode
     * scrolls by 90% of the list height, e.g. 1800 px of a 2000 px list, so a tenth of the old
     * screen stays in view.
     */
    private val autoPageRunnable = object : Runnable {
        override fun run() {
            // Ends the chain once setAutoPaging(false) has turned auto paging off.
            if (!autoPaging) return
            if (isHorizontalMode()) {
                nextPage()
            } else {
                recyclerView.smoothScrollBy(0, (recyclerView.height * 0.9f).toInt())
            }
            recyclerView.postDelayed(this, AUTO_PAGE_INTERVAL_MS)
        }
    }
    /**
     * One helper, attached in horizontal modes only; applyScrollMode detaches it first on every
     * mode change, and the idle-scroll handler asks it which page the list settled on.
     */
    private val snapHelper = PagerSnapHelper()
    private var bannerController: ReaderBannerController? = null
    private var backgroundDialog: AlertDialog? = null
    /**
     * Registered as a field so it exists before the activity starts, as the Activity Result API
     * requires. A null uri, returned when the picker is left without a choice, changes nothing.
     */
    private val pickBackgroundImage =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) applyBackgroundImage(uri)
        }

    /**
     * The order of calls matters. readIntent comes first; bindViews must run before anything
     * touches the lateinit views; loadReaderSettings must precede setupSettingsPanel and
     * setupReaderView, which read fontSize and scrollMode. setupReaderView creates the adapter
     * that applyReaderColors then colours, and openBook runs last, once everything it renders into
     * exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_novel_read)
        readIntent(intent)

        network = NetworkRequestUtil(lifecycleScope, this)
        paginator = ContentPaginator(this)
        bookmarkManager = BookmarkManager(this)

        bindViews()
        loadReaderSettings()
        setupMenu()
        setupSettingsPanel()
        setupReaderView()
        applyReaderColors()
        hideSystemBars()
        bannerController = ReaderBannerController(this, findViewById(R.id.readerBannerContainer))

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // An open menu or settings panel closes first; the next back leaves the reader.
                if (bottomSetting.isVisible || topBar.isVisible) {
                    hideMenu()
                } else {
                    finish()
                }
            }
        })

        openBook()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A chapter picked in the catalog sheet comes back here (CLEAR_TOP | SINGLE_TOP).
        val newArticleId = intent.getIntExtra("articleId", articleId)
        val newChapterId = intent.getIntExtra("chapterId", -1)
        setIntent(intent)
        // Another book: the old book's position is saved while its ids are still set, then the
        // extras, catalog and shown content are replaced. Emptying chapters makes chapter
        // navigation wait for the new catalog.
        if (newArticleId != articleId) {
            saveReadingPosition()
            readIntent(intent)
            chapters = emptyList()
            clearContent()
            openBook()
            return
        }
        hideMenu()
        // Without a positive chapterId (a missing extra gives -1) the content stays as it is, and
        // only the menu closes.
        if (newChapterId > 0) {
            openChapter(newChapterId)
        }
    }

    /**
     * Auto paging stops so the runnable does not turn pages in the background; the position is
     * saved locally and sent to the shelf only if the chapter changed since the last sync.
     */
    override fun onPause() {
        super.onPause()
        setAutoPaging(false)
        saveReadingPosition()
        syncCurrentBookcaseProgress(false)
    }

    /**
     * Cancels the running chapter or catalog load and releases the banner before the activity goes
     * away.
     */
    override fun onDestroy() {
        loadJob?.cancel()
        bannerController?.destroy()
        super.onDestroy()
    }

    /**
     * chapterOrder defaults to 0, which startReading treats as unknown.
     */
    private fun readIntent(intent: Intent) {
        articleId = intent.getIntExtra("articleId", 0)
        chapterId = intent.getIntExtra("chapterId", -1)
        chapterOrder = intent.getIntExtra("chapterOrder", 0)
        // A fresh BookmarkManager is made here because onCreate calls readIntent before
        // bookmarkManager is assigned.
        val metadata = BookmarkManager(this).getBookmarkMetadata(articleId)
        // Missing extras fall back to what the bookmark stored for this book.
        articleName = intent.getStringExtra("articleName")?.takeIf { it.isNotBlank() } ?: metadata.articleName
        articlePoster = intent.getStringExtra("articlePoster")?.takeIf { it.isNotBlank() } ?: metadata.poster
        articleAuthor = intent.getStringExtra("articleAuthor")?.takeIf { it.isNotBlank() } ?: metadata.author
        articleIntro = intent.getStringExtra("articleIntro")?.takeIf { it.isNotBlank() } ?: metadata.intro
    }

    private fun bindViews() {
        backgroundLayer = findViewById(R.id.readerBackgroundLayer)
        viewport = findViewById(R.id.readerViewport)
        recyclerView = findViewById(R.id.readerScrollViewport)
        curlView = findViewById(R.id.readerPageCurlView)
        inlineHeader = findViewById(R.id.readerInlineHeader)
        inlineFooter = findViewById(R.id.readerInlineFooter)
        loadingLayout = findViewById(R.id.loadingLayout)
        loadingProgress = findViewById(R.id.loadingProgress)
        loadingText = findViewById(R.id.loadingText)
        topBar = findViewById(R.id.topBar)
        bottomBar = findViewById(R.id.bottomBar)
        bottomSetting = findViewById(R.id.bottomSetting)
        bookcaseStatus = findViewById(R.id.bookcaseStatus)
        pageSeekBar = findViewById(R.id.readerPageSeekBar)
        pageLabel = findViewById(R.id.readerPageLabel)
        nightModeButton = findViewById(R.id.readerNightMode)
        autoPageButton = findViewById(R.id.readerAutoPage)
    }

    /**
     * A missing scroll-mode or direction preference is passed to fromPreference as null; the font
     * size falls back to DEFAULT_FONT_SIZE (20).
     */
    private fun loadReaderSettings() {
        fontSize = settings.getFloat(KEY_FONT_SIZE, DEFAULT_FONT_SIZE)
        scrollMode = ReaderScrollMode.fromPreference(settings.getString(KEY_SCROLL_MODE, null))
        pageTurnDirection = ReaderPageTurnDirection.fromPreference(settings.getString(KEY_PAGE_TURN_DIRECTION, null))
    }

    // ---------------------------------------------------------------- loading

    /** Starts reading the book of the current extras and looks up its shelf entry. */
    private fun openBook() {
        // The metadata is saved first, so a later intent without name, poster, author or intro can
        // take them from the bookmark in readIntent. Shelf state is reset, and the shelf lookup
        // only runs when logged in, while reading starts either way.
        bookmarkManager.saveBookmarkMetadata(articleId, articleName, articleAuthor, articlePoster, articleIntro)
        isInBookcase = false
        currentCaseid = null
        lastSyncedChapterId = -1
        updateBookcaseStatusButton()
        if (TokenUtils.isLogin(this)) {
            checkBookInBookcase()
        }
        startReading()
    }

    /** Loads the catalog, picks the chapter to open and opens it. */
    private fun startReading() {
        // The loading layer shows a spinner and no retry while the catalog loads; a catalog
        // failure does not stop the chapter from opening.
        findViewById<TextView>(R.id.tvNovelName).text = articleName
        showLoading(null)
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            try {
                // A null result leaves chapters as they were. The catalog's book name fills in the
                // title only when no name came with the intent or the bookmark.
                loadCatalog()?.let { (volumes, name) ->
                    chapters = volumes
                    if (articleName.isBlank()) {
                        articleName = name
                        findViewById<TextView>(R.id.tvNovelName).text = articleName
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // When redirectForReadLogin returns true, nothing further loads in this job.
                if (redirectForReadLogin(e)) return@launch
                // Without a catalog the chapter can still be read; navigation then needs a retry.
                e.printStackTrace()
            }
            val flat = flatChapters()
            val bookmarkChapter = bookmarkManager.getBookmarkChapterId(articleId)
            // Rules are tried in order. An explicit chapterId wins if there is no catalog or the
            // catalog contains it. Next comes a 1-based chapterOrder within the catalog: order 3
            // of 10 chapters gives flat[2]. Then the bookmarked chapter, then the first chapter,
            // else 0.
            val target = when {
                chapterId > 0 && (flat.isEmpty() || flat.any { it.chapterid == chapterId }) -> chapterId
                chapterOrder > 0 && chapterOrder <= flat.size -> flat[chapterOrder - 1].chapterid
                bookmarkChapter > 0 -> bookmarkChapter
                flat.isNotEmpty() -> flat.first().chapterid
                else -> 0
            }
            // The saved offset applies only when the chosen chapter is the bookmarked one. With
            // bookmark chapter 512 at offset 340 and no chapterId extra, the target becomes 512
            // and the reader reopens at offset 340; any other target opens at -1, the chapter
            // start.
            val offset = if (target == bookmarkChapter) bookmarkManager.getBookmarkCharOffset(articleId) else -1
            openChapter(target, offset)
        }
    }

    /**
     * Opens one chapter in place of the loaded content. [charOffset] restores a position inside
     * the chapter.
     */
    private fun openChapter(targetChapterId: Int, charOffset: Int = -1) {
        // Both the previous load and any neighbour load are cancelled, so a late result cannot
        // land in the content this call replaces.
        showLoading(null)
        loadJob?.cancel()
        neighbourJob?.cancel()
        // The loading layer is hidden through the finisher only after rendering and
        // onChapterChanged succeed; on failure it stays up, showing the error and a retry.
        val finisher = ChapterLoadFinisher { loadingLayout.isVisible = false }
        loadJob = lifecycleScope.launch {
            try {
                val text = loadChapterText(targetChapterId)
                loadingNeighbour = false
                // chapterId is taken from the returned text, not from the requested id. Clearing
                // allContentData drops any neighbours loaded before.
                chapterId = text.chapterid
                allContentData.clear()
                allContentData.addAll(buildChapterEntities(text))
                renderContent(charOffset)
                onChapterChanged()
                finisher.finish()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                e.printStackTrace()
                if (redirectForReadLogin(e)) return@launch
                // A blank error message falls back to a generic one; tapping the loading layer
                // retries with the same chapter and offset.
                showLoading(e.message?.takeIf { it.isNotBlank() } ?: "加载失败") {
                    openChapter(targetChapterId, charOffset)
                }
            }
        }
    }

    /** Continuous mode: appends the next chapter below the loaded ones. */
    private fun appendNextChapter() {
        // The end page only exists in the book's last chapter, so once it is loaded nothing more
        // is appended; a null next chapter, which includes having no catalog, also stops here.
        if (allContentData.any { it.isReaderEndPage }) return
        val lastChapter = allContentData.lastOrNull()?.chapterid ?: return
        val next = ChapterNavigator(chapters).getNextChapterId(lastChapter) ?: return
        loadNeighbourChapter(next, before = false)
    }

    /** Continuous mode: puts the previous chapter above the loaded ones. */
    private fun prependPreviousChapter() {
        // Works from the first loaded chapter; nothing happens when no content is loaded or it has
        // no previous chapter.
        val firstChapter = allContentData.firstOrNull()?.chapterid ?: return
        val previous = ChapterNavigator(chapters).getPreviousChapterId(firstChapter) ?: return
        loadNeighbourChapter(previous, before = true)
    }

    /**
     * Adds a neighbouring chapter to the open content, before or after the loaded chapters, in
     * either mode; [then] runs once it is shown.
     */
    private fun loadNeighbourChapter(neighbour: Int, before: Boolean, then: () -> Unit = {}) {
        // A call made while another neighbour load runs returns at once, and its [then] never
        // runs.
        if (loadingNeighbour) return
        loadingNeighbour = true
        neighbourJob = lifecycleScope.launch {
            try {
                val entities = buildChapterEntities(loadChapterText(neighbour))
                // Entities go to the front or the back so allContentData keeps the same order as
                // the adapter fed on the next line.
                allContentData.addAll(if (before) 0 else allContentData.size, entities)
                if (isHorizontalMode()) addChapterPages(entities, before) else addChapterRows(entities, before)
                then()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                e.printStackTrace()
                if (!redirectForReadLogin(e)) showNetworkError()
            } finally {
                loadingNeighbour = false
            }
        }
    }

    /**
     * Pages of a new chapter are added to both the adapter and currentPages in the same order.
     */
    private fun addChapterPages(entities: List<TextEntity>, before: Boolean) {
        val adapter = pageAdapter ?: return
        val pages = paginate(entities)
        if (before) {
            // Adding the reversed pages one by one at the start leaves them in their original
            // order. currentPage then moves by the number added to stay on the shown page: on page
            // 0, five new pages make it 5.
            pages.asReversed().forEach { adapter.addPageAtStart(it) }
            currentPages.addAll(0, pages)
            currentPage += pages.size
        } else {
            pages.forEach { adapter.addPage(it) }
            currentPages.addAll(pages)
        }
    }

    private fun addChapterRows(entities: List<TextEntity>, before: Boolean) {
        val adapter = scrollAdapter ?: return
        if (!before) {
            adapter.addData(entities)
            return
        }
        // The rows above push the shown ones down; the reader stays on the row it shows.
        val manager = recyclerView.layoutManager as LinearLayoutManager
        val first = manager.findFirstVisibleItemPosition().coerceAtLeast(0)
        val top = manager.findViewByPosition(first)?.top ?: 0
        adapter.addDataAtStart(entities)
        manager.scrollToPositionWithOffset(first + entities.size, top)
    }

    /** Drops the shown chapters, so another book's loading state does not show the last one. */
    private fun clearContent() {
        // Empties both the data and the adapter in use.
        allContentData.clear()
        currentPages.clear()
        pageAdapter?.updatePages(emptyList())
        scrollAdapter?.clearData()
    }

    /** The catalog through NetworkRequestUtil: null when it made no request. */
    private suspend fun loadCatalog(): Pair<List<ChapterEntity>, String>? = suspendCancellableCoroutine { continuation ->
        network.getChapter(
            articleId,
            onStateChange = { continuation.resume(null) },
            onSuccess = { volumes, name -> continuation.resume(volumes to name) },
            onError = { continuation.resumeWithException(it) }
        )
    }

    /**
     * Chapter text through NetworkRequestUtil, which checks the login around the request; like the
     * catalog's, its failures may be plain Throwables.
     */
    private suspend fun loadChapterText(id: Int): TextRequestEntity = suspendCancellableCoroutine { continuation ->
        network.getNovelText(
            articleId,
            id,
            onSuccess = { continuation.resume(it) },
            onError = { continuation.resumeWithException(it) }
        )
    }

    /**
     * Splits a chapter into a heading, one entity per non-blank line, its illustrations and the
     * chapter-comment entry. The last chapter of the book also gets the end page.
     */
    private fun buildChapterEntities(text: TextRequestEntity): List<TextEntity> {
        // Chapter text is shown as spans, which the app-wide view conversion skips, so the
        // simplified/traditional mode is applied here.
        val title = ChineseConverter.convert(text.chaptername.ifBlank { chapterTitle(text.chapterid) }).toString()
        // The heading entity comes first and carries the chapter title; a blank title from the
        // server falls back to the catalog's name for the chapter.
        val entities = mutableListOf(
            TextEntity(chapterName = title, articleid = articleId, chapterid = text.chapterid, trackChapter = title)
        )
        // offset counts characters in the converted text, each line plus its newline. For "ab\n
        // cd\n": "ab" starts at 0; "  cd" starts at 3 and its entity gets 3 + 2 = 5; the empty
        // last line is skipped. The offset ends at 9, one past the text.
        var offset = 0
        for (line in ChineseConverter.convert(text.text).toString().split('\n')) {
            val start = offset
            offset += line.length + 1
            val content = line.trim()
            if (content.isEmpty()) continue
            entities += TextEntity(
                text = content,
                articleid = articleId,
                chapterid = text.chapterid,
                trackChapter = title,
                isCenterAligned = isReaderCenterLine(content),
                sourceTextOffset = start + line.indexOf(content.first())
            )
        }
        // Illustrations, the comment entry and the end page all take the final offset, so they
        // come after every text line when a saved offset is matched; illustrations are numbered
        // from 1.
        text.images.forEachIndexed { index, image ->
            entities += TextEntity(
                imageUrl = image.path,
                articleid = articleId,
                chapterid = text.chapterid,
                isImage = true,
                aspectRatio = image.aspectRatio,
                trackChapter = title,
                sourceTextOffset = offset,
                illustrationNumber = index + 1
            )
        }
        // The comment entry is added only while the setting is on, which is the default.
        if (settings.getBoolean(KEY_CHAPTER_COMMENT_PAGE, true)) {
            entities += TextEntity(articleid = articleId, chapterid = text.chapterid, trackChapter = title, isChapterCommentPage = true, sourceTextOffset = offset)
        }
        // Without a catalog no chapter counts as the last one, so no end page is added.
        if (chapters.isNotEmpty() && ChapterNavigator(chapters).getNextChapterId(text.chapterid) == null) {
            entities += TextEntity(articleid = articleId, chapterid = text.chapterid, trackChapter = title, isReaderEndPage = true, sourceTextOffset = offset)
        }
        return entities
    }

    /**
     * Volumes flattened in catalog order; a chapter's index here plus one is the order used by
     * startReading and the shelf sync.
     */
    private fun flatChapters() = chapters.flatMap { it.chapterList }

    private fun chapterTitle(id: Int): String =
        flatChapters().firstOrNull { it.chapterid == id }?.chaptername.orEmpty()

    /**
     * With no error, a spinner and the loading text show. An error hides the spinner and shows the
     * message with a retry hint. A null retry removes the click listener, so an earlier retry
     * cannot fire again.
     */
    private fun showLoading(error: String?, retry: (() -> Unit)? = null) {
        loadingLayout.isVisible = true
        loadingProgress.isVisible = error == null
        loadingText.text = if (error == null) "正在加载…" else "$error，点击重试"
        loadingLayout.setOnClickListener(if (retry == null) null else View.OnClickListener { retry() })
    }

    // ---------------------------------------------------------------- rendering

    fun isHorizontalMode(): Boolean = scrollMode.isHorizontal

    /**
     * Converts the spacing setting from dp to px, truncating: 6 dp at density 2.75 gives 16.5, so
     * 16 px.
     */
    fun readerParagraphPadding(): Int =
        (readerParagraphSpacingDp(this) * resources.displayMetrics.density).toInt()

    /**
     * Called before a fresh render or a typography change, so the new layout starts at the full
     * page height with all overflow attempts available.
     */
    fun resetRenderedOverflowGuard() {
        overflowSlackPx = 0
        overflowRepaginations = 0
    }

    private fun setupReaderView() {
        // No item animator, so pages and rows inserted or replaced while reading appear without
        // animation.
        recyclerView.itemAnimator = null
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                // Pulled or flung against the top, continuous mode brings in the chapter before.
                if (!isHorizontalMode() && !rv.canScrollVertically(-1)) prependPreviousChapter()
                // Once a horizontal swipe settles, the page the snap helper centred becomes
                // current; swipes do not go through showPage, so this is where they update the
                // footer and chapter.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && isHorizontalMode()) {
                    val snap = snapHelper.findSnapView(rv.layoutManager) ?: return
                    val position = rv.getChildAdapterPosition(snap)
                    if (position != RecyclerView.NO_POSITION) onPageSelected(position)
                }
            }

            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (isHorizontalMode()) return
                val manager = rv.layoutManager as? LinearLayoutManager ?: return
                val first = manager.findFirstVisibleItemPosition()
                // The heading of the chapter owning the first visible row decides chapterId, so
                // scrolling into an appended chapter updates the header and saves the position.
                scrollAdapter?.getCurrentChapter(first)?.let { heading ->
                    if (heading.chapterid != chapterId) {
                        chapterId = heading.chapterid
                        onChapterChanged()
                    }
                }
                // Only a downward scroll that reaches the bottom asks for the next chapter.
                if (dy > 0 && !rv.canScrollVertically(1)) appendNextChapter()
                updateScrollProgress()
            }
        })
        // The detector only watches: the touch listener below always returns false, so scrolling
        // and the list items' own clicks still get every event.
        val gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (isHorizontalMode()) return false
                // Illustrations, the comment entry and the end page handle their own taps; only
                // text rows and empty space belong to the reader.
                val child = recyclerView.findChildViewUnder(e.x, e.y)
                // Any child other than a TextView keeps the tap for itself.
                if (child != null && child !is TextView) return false
                handleScrollTap(e.x)
                return true
            }

            // Only mostly-horizontal flings count. swipeMovesForward reads the velocity sign in
            // the current page direction; at the first or last loaded page the fling opens the
            // neighbouring chapter. It returns false so the snap still runs.
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (!isHorizontalMode() || abs(velocityX) < abs(velocityY)) return false
                // A fling past the first or last page moves to the neighbouring chapter.
                val forward = pageTurnDirection.swipeMovesForward(velocityX)
                if (forward && currentPage >= currentPages.lastIndex) goToNextChapter()
                if (!forward && currentPage <= 0) goToPreviousChapter(toLastPage = true)
                return false
            }
        })
        recyclerView.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                gestureDetector.onTouchEvent(e)
                return false
            }
        })
        recyclerView.addOnLayoutChangeListener { _, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            // A new viewport size (bars shown or hidden, rotation) makes the pages stale.
            val oldWidth = oldRight - oldLeft
            val oldHeight = oldBottom - oldTop
            // A zero old size means the first layout, which the normal render already handles;
            // only a real size change hands repagination to NovelReadRepaginateListener on the
            // next global layout.
            if (oldWidth > 0 && oldHeight > 0 && (right - left != oldWidth || bottom - top != oldHeight)) {
                viewport.viewTreeObserver.addOnGlobalLayoutListener(NovelReadRepaginateListener(viewport, this))
            }
        }
        setupPageCurl()
        applyScrollMode()
    }

    /** 仿真翻页：拖动时由 ReaderPageCurlView 画出当前页与相邻页的快照。 */
    private fun setupPageCurl() {
        // The container drives the curl. onCurlDragBegin returns whether a curl started, which is
        // false past the first or last page or while an animation runs; a turn at the boundary
        // goes to the neighbouring chapter instead.
        viewport.curlView = curlView
        viewport.listener = object : ReaderPageCurlContainer.Listener {
            override fun onCurlDragBegin(forward: Boolean, downX: Float, downY: Float): Boolean {
                val target = if (forward) currentPage + 1 else currentPage - 1
                return startPageCurl(target, forward, downX)
            }

            override fun onCurlInteractionStart() {
                consumeReaderTapForOverlay()
            }

            override fun onCurlInteractionEnd() = Unit

            override fun onInstantPageTurn(forward: Boolean) {
                if (forward) nextPage() else previousPage()
            }

            override fun onCurlBoundaryAttempt(forward: Boolean) {
                if (forward) goToNextChapter() else goToPreviousChapter(toLastPage = true)
            }
        }
        // A committed curl moves the list to the page turned to, recomputing the target from
        // currentPage as onCurlDragBegin did; a cancelled curl leaves the list where it was.
        curlView.onCurlFinished = { forward, committed ->
            if (committed) {
                val target = if (forward) currentPage + 1 else currentPage - 1
                recyclerView.scrollToPosition(target)
                onPageSelected(target)
            }
        }
    }

    /**
     * Hands the curl view the page that moves and the page under it. A forward turn moves the
     * current page off the next one; a backward turn brings the previous page over the current.
     */
    private fun startPageCurl(target: Int, forward: Boolean, downX: Float): Boolean {
        // The animation gets two full-page snapshots, and any failure to make one stops the curl
        // before it starts.
        if (target !in currentPages.indices || curlView.isAnimating) return false
        val current = pageBitmap(currentPage) ?: return false
        val other = pageBitmap(target) ?: return false
        if (forward) {
            curlView.startCurl(current, other, true, downX)
        } else {
            curlView.startCurl(other, current, false, downX)
        }
        return true
    }

    /** Draws one page, with the reader background behind it, at the size of the page list. */
    private fun pageBitmap(position: Int): Bitmap? {
        // A page that is on screen is drawn from its own view. Any other page is bound to a
        // temporary holder, measured and laid out at exactly the list's size, drawn, then
        // recycled.
        val adapter = pageAdapter ?: return null
        val width = recyclerView.width
        val height = recyclerView.height
        if (width <= 0 || height <= 0 || position !in currentPages.indices) return null
        val shown = recyclerView.layoutManager?.findViewByPosition(position)
        val holder = if (shown == null) {
            adapter.createViewHolder(recyclerView, adapter.getItemViewType(position)).also { offscreen ->
                adapter.bindViewHolder(offscreen, position)
                offscreen.itemView.measure(
                    View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
                )
                offscreen.itemView.layout(0, 0, width, height)
            }
        } else {
            null
        }
        // ARGB_8888 takes 4 bytes per pixel: a 1080 × 2000 list gives 8,640,000 bytes per bitmap,
        // and each curl makes two.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val pageLocation = IntArray(2)
        val backgroundLocation = IntArray(2)
        recyclerView.getLocationInWindow(pageLocation)
        backgroundLayer.getLocationInWindow(backgroundLocation)
        canvas.save()
        // The background layer is drawn shifted by its distance from the list, so the bitmap holds
        // the part of it behind the list: a background at y 0 and a list at y 120 give a shift of
        // -120.
        canvas.translate(
            (backgroundLocation[0] - pageLocation[0]).toFloat(),
            (backgroundLocation[1] - pageLocation[1]).toFloat()
        )
        backgroundLayer.draw(canvas)
        canvas.restore()
        (shown ?: holder?.itemView)?.draw(canvas)
        holder?.let { adapter.onViewRecycled(it) }
        return bitmap
    }

    private fun applyScrollMode() {
        // Detached first, so a vertical list is never snapped; horizontal modes attach it again
        // below.
        snapHelper.attachToRecyclerView(null)
        viewport.curlEnabled = scrollMode.usesPageCurl
        viewport.pageTurnDirection = pageTurnDirection
        curlView.mirrored = pageTurnDirection.isRightToLeft
        curlView.visibility = if (scrollMode.usesPageCurl) View.VISIBLE else View.GONE
        if (isHorizontalMode()) {
            // reverseLayout follows the right-to-left setting, so page order runs the way pages
            // turn.
            recyclerView.layoutManager = LinearLayoutManager(
                this, LinearLayoutManager.HORIZONTAL, pageTurnDirection.isRightToLeft
            )
            snapHelper.attachToRecyclerView(recyclerView)
            scrollAdapter = null
            // Each call builds a new empty adapter with the current size, colour and listeners;
            // the content appears only once renderContent runs.
            pageAdapter = PageAdapter(mutableListOf()).also { adapter ->
                adapter.updateTextSize(fontSize, readerParagraphPadding())
                adapter.updateTextColor(textColor)
                adapter.setOnPageClickListener { area -> onPageTapped(area) }
                adapter.setOnPageOverflowListener { page, _, overflow -> onPageOverflow(page, overflow) }
                adapter.setOnReaderEndActionClickListener(
                    OpenCurrentBookDetailAction(this),
                    OpenCurrentBookReviewComposerAction(this)
                )
            }
            recyclerView.adapter = pageAdapter
        } else {
            recyclerView.layoutManager = LinearLayoutManager(this)
            pageAdapter = null
            scrollAdapter = ContinuousScrollAdapter(emptyList()).also { adapter ->
                adapter.updateTextSize(fontSize, readerParagraphPadding())
                adapter.updateTextColor(textColor)
                adapter.setOnReaderEndActionClickListener(
                    OpenCurrentBookDetailAction(this),
                    OpenCurrentBookReviewComposerAction(this)
                )
            }
            recyclerView.adapter = scrollAdapter
        }
        // The page-number footer only applies to pages.
        inlineFooter.isVisible = isHorizontalMode()
    }

    /** Shows allContentData in the current mode at the given position of chapterId. */
    private fun renderContent(charOffset: Int) {
        // Horizontal mode starts with a fresh overflow guard and opens on the page holding the
        // offset. Vertical mode scrolls to the matching row and reads the progress after the next
        // layout, once the scroll range is known.
        if (isHorizontalMode()) {
            resetRenderedOverflowGuard()
            paginateAndShow { pages -> pageIndexOf(pages, chapterId, charOffset) }
        } else {
            scrollAdapter?.updateData(allContentData)
            val position = entityIndexOf(chapterId, charOffset)
            (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
            recyclerView.post { updateScrollProgress() }
        }
    }

    /**
     * Paginates once the viewport has a size. A new layout pass (rotation, bars) repaginates
     * again through NovelReadRepaginateListener.
     */
    private fun paginateAndShow(pickPage: (List<List<TextEntity>>) -> Int) {
        // Pagination needs the list's size, so with height 0 it waits on a one-shot listener that
        // removes itself at the first layout with a positive height and then posts the call again.
        if (recyclerView.height == 0) {
            // Waits for a layout that gives the list a size; posting again would spin the loop.
            recyclerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                    if (b - t <= 0) return
                    v.removeOnLayoutChangeListener(this)
                    v.post { paginateAndShow(pickPage) }
                }
            })
            return
        }
        val pages = paginate(allContentData)
        currentPages.clear()
        currentPages.addAll(pages)
        pageAdapter?.updatePages(pages)
        // The picked index is clamped to the pages; with no pages the range collapses to 0..0, so
        // page 0 is shown.
        val target = pickPage(pages).coerceIn(0, (pages.size - 1).coerceAtLeast(0))
        recyclerView.scrollToPosition(target)
        onPageSelected(target)
    }

    /** Splits entities into pages of the page list's size; a chapter always starts a page. */
    private fun paginate(entities: List<TextEntity>): List<List<TextEntity>> = paginator.paginate(
        entities,
        fontSize,
        readerParagraphPadding(),
        availableHeightOverride = (recyclerView.height - overflowSlackPx).coerceAtLeast(1),
        availableWidthOverride = recyclerView.width - (30 * resources.displayMetrics.density).toInt()
    )

    /** Repaginates the loaded content, keeping the reader on the text it shows now. */
    fun repaginateContent(padding: Int) {
        // The first entity of the shown page anchors the position; without one the reader goes to
        // the first page.
        val anchor = currentPages.getOrNull(currentPage)?.firstOrNull()
        pageAdapter?.updateTextSize(fontSize, padding)
        paginateAndShow { pages ->
            if (anchor == null) 0 else pageIndexOf(pages, anchor.chapterid, anchor.sourceTextOffset)
        }
    }

    private fun onPageOverflow(page: Int, overflow: Int) {
        // A page the estimate got wrong is measured too tall: shrink the page height and paginate
        // again, a few times at most per layout. An illustration taller than the page is clipped
        // on its own page, which says nothing about the text pages.
        if (page != currentPage || overflowRepaginations >= MAX_OVERFLOW_REPAGINATIONS) return
        if (currentPages.getOrNull(page)?.any { it.isImage } == true) return
        overflowRepaginations++
        overflowSlackPx += overflow
        recyclerView.post { repaginateContent(readerParagraphPadding()) }
    }

    private fun pageIndexOf(pages: List<List<TextEntity>>, chapter: Int, charOffset: Int): Int {
        // Starts at the first page holding any entity of the chapter. With an offset, it takes the
        // last page that begins in that chapter at or before the offset, skipping comment and end
        // pages. Pages beginning at 0, 410 and 880 with offset 500 give the page starting at 410.
        var found = pages.indexOfFirst { page -> page.any { it.chapterid == chapter } }.coerceAtLeast(0)
        if (charOffset < 0) return found
        pages.forEachIndexed { index, page ->
            val first = page.firstOrNull() ?: return@forEachIndexed
            if (first.chapterid == chapter && first.sourceTextOffset <= charOffset && !first.isChapterCommentPage && !first.isReaderEndPage) {
                found = index
            }
        }
        return found
    }

    private fun entityIndexOf(chapter: Int, charOffset: Int): Int {
        // Same search over entities: the last one of the chapter at or before the offset wins.
        // Entities with empty text never count, so a restored position lands on a text line.
        var found = allContentData.indexOfFirst { it.chapterid == chapter }.coerceAtLeast(0)
        if (charOffset < 0) return found
        allContentData.forEachIndexed { index, entity ->
            if (entity.chapterid == chapter && entity.sourceTextOffset <= charOffset && entity.text.isNotEmpty()) {
                found = index
            }
        }
        return found
    }

    private fun onPageSelected(position: Int) {
        // The first entity on the page decides the chapter, so turning into a loaded neighbour
        // updates the header and saves the position.
        currentPage = position
        currentPages.getOrNull(position)?.firstOrNull()?.let { entity ->
            if (entity.chapterid != chapterId) {
                chapterId = entity.chapterid
                onChapterChanged()
            }
        }
        // Page numbers count within the chapter shown, though its neighbours may be loaded too.
        val total = chapterPageRange(chapterId).count()
        // Example: the chapter spans pages 10 to 21, 12 pages; on page 12 the footer reads 3/12,
        // and the seek bar runs 0 to 11 at 2.
        inlineFooter.text = if (total > 0) "${chapterPageIndex() + 1}/$total" else ""
        pageSeekBar.max = (total - 1).coerceAtLeast(0)
        pageSeekBar.progress = chapterPageIndex()
        pageLabel.text = inlineFooter.text
    }

    /** The shown page's place within its chapter. */
    private fun chapterPageIndex(): Int = (currentPage - chapterPageRange(chapterId).first).coerceAtLeast(0)

    private fun chapterPageRange(chapter: Int): IntRange {
        // Pages are grouped by their first entity, and the range runs from the first to the last
        // such page; this relies on a chapter's pages sitting next to each other.
        val first = currentPages.indexOfFirst { it.firstOrNull()?.chapterid == chapter }
        return if (first < 0) IntRange.EMPTY else first..currentPages.indexOfLast { it.firstOrNull()?.chapterid == chapter }
    }

    private fun updateScrollProgress() {
        // Percent of the scrollable distance: a range of 5000 with a 2000 extent leaves 3000, and
        // offset 1500 gives 50%. Content that fits on screen counts as 100%.
        val range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()
        val percent = if (range <= 0) 100 else recyclerView.computeVerticalScrollOffset() * 100 / range
        pageSeekBar.max = 100
        pageSeekBar.progress = percent
        pageLabel.text = "$percent%"
    }

    private fun onChapterChanged() {
        // The catalog title is preferred; without one, the loaded heading entity's name is used.
        // Every chapter change also saves the position.
        inlineHeader.text = ChineseConverter.convert(chapterTitle(chapterId)).ifBlank {
            allContentData.firstOrNull { it.chapterid == chapterId && it.chapterName.isNotEmpty() }?.chapterName.orEmpty()
        }
        saveReadingPosition()
    }

    // ---------------------------------------------------------------- taps and navigation

    override fun consumeReaderTapForOverlay(): Boolean {
        // An open menu takes the tap, so an illustration under it does not open its preview.
        if (topBar.isVisible || bottomSetting.isVisible) {
            hideMenu()
            return true
        }
        return false
    }

    private fun onPageTapped(area: PageAdapter.PageTapArea) {
        // A tap that only closes an open menu turns no page.
        if (consumeReaderTapForOverlay()) return
        when (area) {
            PageAdapter.PageTapArea.CENTER -> showMenu()
            // leftTapTurnsToPrevious swaps the side areas for the two page directions; the centre
            // always opens the menu.
            PageAdapter.PageTapArea.LEFT ->
                if (pageTurnDirection.leftTapTurnsToPrevious) previousPage() else nextPage()
            PageAdapter.PageTapArea.RIGHT ->
                if (pageTurnDirection.leftTapTurnsToPrevious) nextPage() else previousPage()
        }
    }

    private fun handleScrollTap(x: Float) {
        if (consumeReaderTapForOverlay()) return
        val width = recyclerView.width
        // The screen splits into thirds: at 1080 px wide, x below 360 scrolls up and x above 720
        // scrolls down by 90% of the height, and the middle opens the menu.
        val step = (recyclerView.height * 0.9f).toInt()
        when {
            x < width / 3f -> recyclerView.smoothScrollBy(0, -step)
            x > width * 2f / 3f -> recyclerView.smoothScrollBy(0, step)
            else -> showMenu()
        }
    }

    private fun nextPage() {
        // Past the last loaded page the next chapter opens; before the first, the previous chapter
        // opens on its last page.
        if (currentPage < currentPages.lastIndex) showPage(currentPage + 1) else goToNextChapter()
    }

    private fun previousPage() {
        if (currentPage > 0) showPage(currentPage - 1) else goToPreviousChapter(toLastPage = true)
    }

    private fun showPage(position: Int) {
        // In curl mode the tap plays the whole turn and returns at once; onCurlFinished then
        // selects the page. The turn starts at the right edge going forward and the left edge
        // going back.
        if (scrollMode.usesPageCurl) {
            // A tap plays the whole turn; onCurlFinished then moves the list.
            val forward = position > currentPage
            val downX = if (forward) viewport.width.toFloat() else 0f
            if (startPageCurl(position, forward, downX)) {
                curlView.finishDrag(true)
                return
            }
        }
        // If the curl could not start, curl mode jumps like the no-animation mode; other
        // horizontal modes scroll smoothly.
        if (scrollMode.usesNoAnimation || scrollMode.usesPageCurl) {
            recyclerView.scrollToPosition(position)
        } else {
            recyclerView.smoothScrollToPosition(position)
        }
        onPageSelected(position)
    }

    private fun goToNextChapter() {
        // Chapter neighbours come from the catalog, so without one the reader is only asked to
        // wait.
        if (chapters.isEmpty()) {
            ToastUtils.showToast(this, "目录加载中，请稍后")
            return
        }
        val next = ChapterNavigator(chapters).getNextChapterId(chapterId)
        if (next == null) {
            ToastUtils.showToast(this, "已经是最后一章了")
            return
        }
        showNeighbourChapter(next, before = false, toLastPage = false)
    }

    /**
     * The menu button uses the default and opens the previous chapter on its first page; turning
     * back past page 0 passes true to land on its last page.
     */
    private fun goToPreviousChapter(toLastPage: Boolean = false) {
        if (chapters.isEmpty()) {
            ToastUtils.showToast(this, "目录加载中，请稍后")
            return
        }
        val previous = ChapterNavigator(chapters).getPreviousChapterId(chapterId)
        if (previous == null) {
            ToastUtils.showToast(this, "已经是第一章了")
            return
        }
        showNeighbourChapter(previous, before = true, toLastPage = toLastPage)
    }

    /** Moves to a neighbouring chapter, adding it to the open content first if it is not loaded. */
    private fun showNeighbourChapter(neighbour: Int, before: Boolean, toLastPage: Boolean) {
        // A chapter that is not loaded yet is loaded first, and this method runs again once it is
        // shown.
        if (allContentData.none { it.chapterid == neighbour }) {
            loadNeighbourChapter(neighbour, before) { showNeighbourChapter(neighbour, before, toLastPage) }
            return
        }
        if (!isHorizontalMode()) {
            // Vertical mode scrolls the chapter's first row to the top; a negative position leaves
            // the list as it is.
            val position = scrollAdapter?.getChapterStartPosition(neighbour) ?: return
            if (position >= 0) (recyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(position, 0)
            return
        }
        val pages = chapterPageRange(neighbour)
        if (pages.isEmpty()) return
        // Page numbers here index currentPages, which by now holds the neighbour's pages.
        val target = if (toLastPage) pages.last else pages.first
        // The page next to this one turns as a page does; a farther one is jumped to.
        if (abs(target - currentPage) == 1) {
            showPage(target)
        } else {
            recyclerView.scrollToPosition(target)
            onPageSelected(target)
        }
    }

    // ---------------------------------------------------------------- menu

    private fun setupMenu() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<View>(R.id.readerDetailButton).setOnClickListener { openCurrentBookDetail() }
        bookcaseStatus.setOnClickListener { toggleBookcase() }
        findViewById<View>(R.id.readerPrevChapter).setOnClickListener { goToPreviousChapter() }
        findViewById<View>(R.id.readerNextChapter).setOnClickListener { goToNextChapter() }
        findViewById<View>(R.id.catalog).setOnClickListener { openCatalog() }
        // The settings panel replaces the bottom bar; the top bar stays.
        findViewById<View>(R.id.setting).setOnClickListener {
            bottomBar.isVisible = false
            bottomSetting.isVisible = true
        }
        nightModeButton.setOnClickListener { toggleNightMode() }
        autoPageButton.setOnClickListener {
            hideMenu()
            setAutoPaging(true)
        }
        // Taps that reach the bars' own background must not fall through to the page.
        topBar.setOnClickListener { }
        bottomBar.setOnClickListener { }
        // Horizontal: progress is the page within the current chapter, so the list jumps to the
        // chapter's first page plus progress. Vertical: progress is a percent. With a range of
        // 3000, progress 40 targets 1200, and from offset 1500 the list scrolls by -300.
        pageSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Changes made by onPageSelected and updateScrollProgress are not from the user
                // and are skipped.
                if (!fromUser) return
                if (isHorizontalMode()) {
                    val position = chapterPageRange(chapterId).first + progress
                    recyclerView.scrollToPosition(position)
                    onPageSelected(position)
                } else {
                    val range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent()
                    recyclerView.scrollBy(0, range * progress / 100 - recyclerView.computeVerticalScrollOffset())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
            override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
        })
        updateBookcaseStatusButton()
    }

    /** 自动翻页：每隔一段时间翻一页（滚动模式下滚过一屏）；打开菜单即停止。 */
    private fun setAutoPaging(enabled: Boolean) {
        // Pending runs are removed before reposting, so at most one chain is ever queued; the
        // toast only shows when auto paging is turned on.
        autoPaging = enabled
        recyclerView.removeCallbacks(autoPageRunnable)
        if (enabled) {
            recyclerView.postDelayed(autoPageRunnable, AUTO_PAGE_INTERVAL_MS)
            ToastUtils.showToast(this, "自动翻页已开启，点击屏幕中部停止")
        }
    }

    private fun showMenu() {
        // Opening the menu stops auto paging; the toast at start says a centre tap stops it.
        if (autoPaging) setAutoPaging(false)
        topBar.isVisible = true
        bottomBar.isVisible = true
        bottomSetting.isVisible = false
        updateNightModeButton()
    }

    private fun hideMenu() {
        topBar.isVisible = false
        bottomBar.isVisible = false
        bottomSetting.isVisible = false
        // Closing the menu hides the system bars again.
        hideSystemBars()
    }

    private fun hideSystemBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // The bars stay hidden and only come back for a moment on a swipe from the edge.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun openCatalog() {
        hideMenu()
        // The loaded catalog is handed over, null while empty; a pick from the sheet comes back
        // through onNewIntent.
        BottomSheetFragment.newInstance(
            articleId,
            articleName,
            chapterId,
            1,
            articlePoster,
            articleAuthor,
            articleIntro,
            initialCatalog = chapters.takeIf { it.isNotEmpty() }
        ).show(supportFragmentManager, "catalog")
    }

    fun openCurrentBookDetail() {
        startActivity(Intent(this, NovelInfoActivity::class.java).putExtra("articleId", articleId))
    }

    fun openCurrentBookReviewComposer() {
        // Without a valid token the prompt shows and no composer opens.
        if (!TokenUtils.checkTokenAndPrompt(this)) return
        startActivity(
            Intent(this, BookReviewActivity::class.java)
                .putExtra("articleId", articleId)
                .putExtra("articleName", articleName)
                .putExtra(BookReviewActivity.EXTRA_OPEN_ADD_REVIEW, true)
        )
    }

    // ---------------------------------------------------------------- settings and themes

    private fun setupSettingsPanel() {
        // An empty listener keeps taps on the panel background from reaching the page.
        bottomSetting.setOnClickListener { }
        val fontSizeLabel = findViewById<TextView>(R.id.fontSizeLabel)
        val fontSizeSeekBar = findViewById<SeekBar>(R.id.fontSizeSeekBar)
        // The bar covers 12 to 32 in 20 steps of one: size 20 sits at 8, and moving to 11 gives
        // size 23, which is saved and applied at once.
        fontSizeSeekBar.max = (MAX_FONT_SIZE - MIN_FONT_SIZE).toInt()
        fontSizeSeekBar.progress = (fontSize - MIN_FONT_SIZE).toInt()
        fontSizeLabel.text = "字号 ${fontSize.toInt()}"
        fontSizeSeekBar.setOnSeekBarChangeListener(seekListener { progress ->
            fontSize = MIN_FONT_SIZE + progress
            fontSizeLabel.text = "字号 ${fontSize.toInt()}"
            settings.edit().putFloat(KEY_FONT_SIZE, fontSize).apply()
            applyTypography()
        })

        bindSpacing(R.id.lineSpacingLabel, R.id.lineSpacingSeekBar, "行间距", KEY_READER_LINE_SPACING_EXTRA_DP,
            readerTextLineSpacingExtraDp(this), ::readerLineSpacingProgress, ::readerLineSpacingFromProgress)
        bindSpacing(R.id.paragraphSpacingLabel, R.id.paragraphSpacingSeekBar, "段间距", KEY_READER_PARAGRAPH_SPACING_DP,
            readerParagraphSpacingDp(this), ::readerParagraphSpacingProgress, ::readerParagraphSpacingFromProgress)

        bindBrightness()
        bindThemeRows()
        findViewById<View>(R.id.readerThemeSettingRow).setOnClickListener { showCustomThemeDialog() }
        findViewById<View>(R.id.fontColorSettingRow).setOnClickListener { showFontColorDialog() }
        // Rebuilding through openChapter keeps the reader at the current offset, but it drops any
        // loaded neighbour chapters.
        bindToggle(R.id.chapterCommentSwitch, R.id.chapterCommentSwitchTrack, R.id.chapterCommentSwitchThumb, KEY_CHAPTER_COMMENT_PAGE, true) {
            // The comment page is part of the chapter content, so the chapter is built again.
            if (allContentData.isNotEmpty()) openChapter(chapterId, currentCharOffset())
        }
        // This only stores the flag; onKeyDown reads it on every key press.
        bindToggle(R.id.volumeKeySwitch, R.id.volumeKeySwitchTrack, R.id.volumeKeySwitchThumb, KEY_VOLUME_KEY_TURN, false) { }
        findViewById<View>(R.id.backgroundSettingContainer).setOnClickListener { showBackgroundDialog() }

        val scrollModeGroup = findViewById<RadioGroup>(R.id.readerScrollModeGroup)
        scrollModeGroup.check(
            when (scrollMode) {
                ReaderScrollMode.VERTICAL -> R.id.scrollModeVertical
                ReaderScrollMode.NO_ANIMATION -> R.id.scrollModeNoAnimation
                ReaderScrollMode.PAGE_CURL -> R.id.scrollModePageCurl
                else -> R.id.scrollModeHorizontal
            }
        )
        scrollModeGroup.setOnCheckedChangeListener { _, checkedId ->
            val mode = when (checkedId) {
                R.id.scrollModeVertical -> ReaderScrollMode.VERTICAL
                R.id.scrollModeNoAnimation -> ReaderScrollMode.NO_ANIMATION
                R.id.scrollModePageCurl -> ReaderScrollMode.PAGE_CURL
                else -> ReaderScrollMode.HORIZONTAL
            }
            // The group also fires for the initial check only if it changes; the mode is rebuilt
            // only when it really differs.
            if (mode != scrollMode) changeScrollMode(mode)
        }

        val pageTurnGroup = findViewById<RadioGroup>(R.id.readerPageTurnGroup)
        pageTurnGroup.check(
            if (pageTurnDirection.isRightToLeft) R.id.pageTurnRightToLeft else R.id.pageTurnLeftToRight
        )
        pageTurnGroup.setOnCheckedChangeListener { _, checkedId ->
            pageTurnDirection = if (checkedId == R.id.pageTurnRightToLeft) {
                ReaderPageTurnDirection.RIGHT_TO_LEFT
            } else {
                ReaderPageTurnDirection.LEFT_TO_RIGHT
            }
            settings.edit().putString(KEY_PAGE_TURN_DIRECTION, pageTurnDirection.preferenceValue).apply()
            // The same mode is applied again, so the horizontal layout manager is rebuilt with the
            // new reverse direction and the curl is mirrored.
            changeScrollMode(scrollMode)
        }
    }

    private fun bindBrightness() {
        val seekBar = findViewById<SeekBar>(R.id.readerBrightnessSeekBar)
        val saved = settings.getFloat(KEY_BRIGHTNESS, -1f)
        seekBar.max = 100
        // -1 means system brightness, shown as the middle of the bar; a saved 0.35 shows as 35.
        seekBar.progress = if (saved < 0f) 50 else (saved * 100).toInt()
        applyBrightness(saved)
        seekBar.setOnSeekBarChangeListener(seekListener { progress ->
            // Never fully dark: 1% is the floor.
            val value = progress.coerceAtLeast(1) / 100f
            settings.edit().putFloat(KEY_BRIGHTNESS, value).apply()
            applyBrightness(value)
        })
        findViewById<View>(R.id.readerBrightnessSystem).setOnClickListener {
            settings.edit().putFloat(KEY_BRIGHTNESS, -1f).apply()
            applyBrightness(-1f)
        }
    }

    /** A negative value hands brightness back to the system setting. */
    private fun applyBrightness(value: Float) {
        // The attributes are assigned back to the window, because changing the returned object
        // alone does not update the window.
        window.attributes = window.attributes.apply {
            screenBrightness = if (value < 0f) android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE else value
        }
    }

    private fun bindToggle(containerId: Int, trackId: Int, thumbId: Int, key: String, default: Boolean, onChanged: () -> Unit) {
        ReaderToggleSwitchHelper.bind(
            findViewById<FrameLayout>(containerId),
            findViewById(trackId),
            findViewById(thumbId),
            settings.getBoolean(key, default)
        ) { checked ->
            settings.edit().putBoolean(key, checked).apply()
            // onChanged runs after the new value is stored, so code it triggers already reads the
            // new setting.
            onChanged()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Volume keys turn pages while the option is on and no menu is open.
        val volumeKey = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
        // isShown is false while the bars are hidden; returning true consumes the key, so the
        // volume does not change while it turns pages.
        if (volumeKey && settings.getBoolean(KEY_VOLUME_KEY_TURN, false) && !topBar.isShown && !bottomSetting.isShown && allContentData.isNotEmpty()) {
            val forward = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
            if (isHorizontalMode()) {
                if (forward) nextPage() else previousPage()
            } else {
                val step = (recyclerView.height * 0.9f).toInt()
                recyclerView.smoothScrollBy(0, if (forward) step else -step)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /** A spacing seek bar: its label shows the value, and a change is saved and repaginates. */
    private fun bindSpacing(
        labelId: Int,
        seekBarId: Int,
        name: String,
        key: String,
        current: Int,
        toProgress: (Int) -> Int,
        fromProgress: (Int) -> Int,
    ) {
        val label = findViewById<TextView>(labelId)
        val seekBar = findViewById<SeekBar>(seekBarId)
        // The top of the bar is whatever toProgress returns for Int.MAX_VALUE; the label first
        // shows the saved value.
        seekBar.max = toProgress(Int.MAX_VALUE)
        seekBar.progress = toProgress(current)
        label.text = "$name $current"
        seekBar.setOnSeekBarChangeListener(seekListener { progress ->
            val value = fromProgress(progress)
            label.text = "$name $value"
            settings.edit().putInt(key, value).apply()
            applyTypography()
        })
    }

    /**
     * Changes made in code are ignored, so setting the initial progress neither saves nor
     * repaginates.
     */
    private fun seekListener(onChange: (Int) -> Unit) = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) onChange(progress)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
        override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
    }

    /**
     * Rows are rebuilt from scratch on each call; generated ids let the RadioGroup keep only one
     * button checked, and with no active theme none is checked.
     */
    private fun bindThemeRows() {
        val group = findViewById<RadioGroup>(R.id.themeRadioGroup)
        group.removeAllViews()
        val activeId = ReaderThemeManager.activeThemeId(this)
        ReaderThemeManager.allThemes(this).forEach { theme ->
            val button = RadioButton(this).apply {
                id = View.generateViewId()
                text = theme.name
                isChecked = theme.id == activeId
                setOnClickListener { applyReaderTheme(theme) }
            }
            group.addView(button, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    private fun applyReaderTheme(theme: ReaderTheme) {
        ReaderThemeManager.applyTheme(this, theme)
        // The night toggle returns to the last non-night theme applied, so that is remembered
        // here.
        if (theme.id != NIGHT_THEME_ID) {
            settings.edit().putString(KEY_DAY_THEME_ID, theme.id).apply()
        }
        applyReaderColors()
        updateNightModeButton()
    }

    private fun isNightTheme(): Boolean {
        val activeId = ReaderThemeManager.activeThemeId(this)
        // No active theme counts as night when the app's effective mode is dark.
        return activeId == NIGHT_THEME_ID || (activeId == null && ThemeUtils.isEffectiveDarkMode(this))
    }

    private fun toggleNightMode() {
        val themes = ReaderThemeManager.allThemes(this)
        // Leaving night falls back to the first built-in theme when no remembered day theme
        // exists.
        val target = if (isNightTheme()) {
            val dayId = settings.getString(KEY_DAY_THEME_ID, null)
            themes.firstOrNull { it.id == dayId } ?: ReaderThemeManager.builtInThemes.first()
        } else {
            themes.first { it.id == NIGHT_THEME_ID }
        }
        applyReaderTheme(target)
        // Rows are rebuilt so the checked row follows the theme now active.
        bindThemeRows()
    }

    /** 自定义主题：已存的主题（应用、编辑、删除），以及把当前样式存为新主题。 */
    private fun showCustomThemeDialog() {
        val themes = ReaderThemeManager.customThemes(this)
        val builder = AlertDialog.Builder(this)
            .setTitle("自定义主题")
            .setPositiveButton("保存当前样式") { _, _ -> showThemeNameDialog(null) }
            .setNegativeButton("取消", null)
        if (themes.isEmpty()) {
            builder.setMessage("还没有自定义主题，可把当前的文字颜色和背景保存为主题")
        } else {
            // The list shows only when themes exist; otherwise the dialog explains how to save
            // one.
            builder.setItems(themes.map { it.name }.toTypedArray()) { _, which -> onCustomThemeRowClick(themes[which]) }
        }
        builder.show()
    }

    private fun onCustomThemeRowClick(theme: ReaderTheme) {
        AlertDialog.Builder(this)
            .setTitle(theme.name)
            .setItems(arrayOf("应用", "编辑", "删除")) { _, which ->
                when (which) {
                    0 -> {
                        applyReaderTheme(theme)
                        bindThemeRows()
                    }
                    1 -> showThemeNameDialog(theme)
                    else -> AlertDialog.Builder(this)
                        .setMessage("删除主题“${theme.name}”？")
                        .setPositiveButton("删除") { _, _ ->
                            ReaderThemeManager.deleteCustomTheme(this, theme.id)
                            // After the delete, colours, rows and the night button are all
                            // refreshed from what is now stored.
                            applyReaderColors()
                            bindThemeRows()
                            updateNightModeButton()
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }
            }
            .show()
    }

    /**
     * Saves the current text colour and background as a new theme ([editing] null) or into
     * [editing], under the name typed.
     */
    private fun showThemeNameDialog(editing: ReaderTheme?) {
        val input = EditText(this).apply {
            hint = "主题名称"
            setText(editing?.name.orEmpty())
        }
        AlertDialog.Builder(this)
            .setTitle(if (editing == null) "保存为主题" else "编辑主题")
            .setMessage(if (editing == null) null else "主题将使用当前的文字颜色和背景")
            .setView(input)
            .setPositiveButton("保存") { _, _ ->
                val backgroundColor = String.format("#%06X", 0xFFFFFF and BackgroundUtils.getBackgroundColor(this, ThemeUtils.isEffectiveDarkMode(this)))
                val created = ReaderThemeManager.createThemeFromCurrent(
                    input.text.toString().trim().ifEmpty { "自定义主题" },
                    textColor,
                    BackgroundUtils.getBackgroundType(this),
                    backgroundColor,
                    BackgroundUtils.getBackgroundImagePath(this)
                )
                // Editing keeps the old id, so the theme is replaced in place; a blank name
                // becomes the default name.
                val theme = if (editing == null) created else created.copy(id = editing.id)
                val saved = if (editing == null) {
                    ReaderThemeManager.addCustomTheme(this, theme)
                } else {
                    ReaderThemeManager.updateCustomTheme(this, theme)
                }
                // When the store refuses the theme, the dialog closes without applying anything
                // and the toast gives the limit.
                if (!saved) {
                    ToastUtils.showToast(this, "最多保存${ReaderThemeManager.MAX_CUSTOM_THEMES}个自定义主题")
                    return@setPositiveButton
                }
                applyReaderTheme(theme)
                bindThemeRows()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun updateNightModeButton() {
        nightModeButton.text = if (isNightTheme()) "日间" else "夜间"
    }

    /** Text colour and background from the settings the active reader theme wrote. */
    private fun applyReaderColors() {
        // Without a saved font colour the default depends on the effective dark mode.
        val dark = ThemeUtils.isEffectiveDarkMode(this)
        textColor = settings.getInt(
            ThemeUtils.KEY_READER_FONT_COLOR,
            Color.parseColor(if (dark) "#CCC6BC" else "#2F2A22")
        )
        BackgroundUtils.applyBackground(this, backgroundLayer, dark)
        // The settings rows preview the look in use: text colour, background and theme name.
        val background = backgroundLayer.background?.constantState
        findViewById<View>(R.id.fontColorCurrentPreview).setBackgroundColor(textColor)
        findViewById<ImageView>(R.id.backgroundPreview).setImageDrawable(background?.newDrawable(resources))
        findViewById<TextView>(R.id.readerThemePreview).let { preview ->
            preview.text = ReaderThemeManager.currentThemeName(this)
            preview.setTextColor(textColor)
            preview.background = background?.newDrawable(resources)
        }
        inlineHeader.setTextColor(textColor)
        inlineFooter.setTextColor(textColor)
        loadingText.setTextColor(textColor)
        // Whichever adapter exists takes the new colour.
        pageAdapter?.updateTextColor(textColor)
        scrollAdapter?.updateTextColor(textColor)
    }

    /** 文字颜色：色轮、十六进制输入和内置主题的文字色。 */
    private fun showFontColorDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_font_color_selector, null)
        val wheel = view.findViewById<ColorWheelView>(R.id.fontColorWheelDialog)
        val preview = view.findViewById<View>(R.id.fontColorPreview)
        val valueText = view.findViewById<EditText>(R.id.fontColorValueText)
        var selected = textColor
        // select() updates the preview and the hex field together; nothing is stored until the
        // confirm button.
        fun select(color: Int) {
            selected = color
            preview.setBackgroundColor(color)
            valueText.setText(String.format("#%06X", 0xFFFFFF and color))
        }
        wheel.setColor(textColor)
        select(textColor)
        wheel.setOnColorChangeListener { select(it) }
        valueText.addTextChangedListener(NovelReadTextWatcher { input ->
            // Only a complete colour is taken; the text set by select() parses to the same colour.
            val color = runCatching { Color.parseColor(input.trim()) }.getOrNull() ?: return@NovelReadTextWatcher
            // Comparing with selected keeps a colour that came from the wheel from being fed back
            // into it.
            if (color != selected) {
                selected = color
                preview.setBackgroundColor(color)
                wheel.setColor(color)
            }
        })
        val presets = view.findViewById<LinearLayout>(R.id.fontColorPresetContainer)
        // One swatch per distinct text colour among the built-in themes; tapping one sets the
        // wheel to it.
        ReaderThemeManager.builtInThemes.map { it.textColor }.distinct().forEach { color ->
            presets.addView(colorSwatch(color) { wheel.setColor(color, true) })
        }
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<View>(R.id.fontColorConfirmButton).setOnClickListener {
            settings.edit().putInt(ThemeUtils.KEY_READER_FONT_COLOR, selected).apply()
            onCustomColorsChanged()
            dialog.dismiss()
        }
        // Reset removes the saved font colour and clears the active theme, so the default colour
        // for the current mode applies.
        view.findViewById<View>(R.id.fontColorResetButton).setOnClickListener {
            settings.edit().remove(ThemeUtils.KEY_READER_FONT_COLOR).apply()
            ThemeUtils.syncReaderCustomization(this)
            ReaderThemeManager.clearActiveTheme(this)
            applyReaderColors()
            bindThemeRows()
            dialog.dismiss()
        }
        view.findViewById<View>(R.id.fontColorCancelButton).setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /** 阅读背景：预设颜色或相册图片。 */
    private fun showBackgroundDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_background_selector, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        // Light and dark preset rows are filled the same way; a swatch stores a plain colour
        // background, drops the active theme and closes the dialog.
        listOf(
            R.id.lightColorContainer to BackgroundUtils.LIGHT_BACKGROUND_COLORS,
            R.id.darkColorContainer to BackgroundUtils.DARK_BACKGROUND_COLORS
        ).forEach { (containerId, colors) ->
            val container = view.findViewById<LinearLayout>(containerId)
            colors.forEach { background ->
                container.addView(colorSwatch(Color.parseColor(background.colorValue)) {
                    BackgroundUtils.setBackgroundType(this, BackgroundType.COLOR)
                    BackgroundUtils.setBackgroundColor(this, background.colorValue)
                    onCustomColorsChanged()
                    dialog.dismiss()
                })
            }
        }
        view.findViewById<View>(R.id.backgroundPickImage).setOnClickListener {
            pickBackgroundImage.launch(
                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
            )
        }
        // Kept so the image picker's result can close the dialog after it returns.
        backgroundDialog = dialog
        dialog.show()
    }

    private fun applyBackgroundImage(uri: android.net.Uri) {
        // The image is copied first; if that fails the current background stays.
        val path = BackgroundUtils.copyImageToInternalStorage(this, uri)
        if (path == null) {
            ToastUtils.showToast(this, "图片读取失败")
            return
        }
        // The old file goes unless a saved custom theme still shows it.
        val oldPath = BackgroundUtils.getBackgroundImagePath(this)
        if (ReaderThemeManager.customThemes(this).none { it.backgroundImagePath == oldPath }) {
            BackgroundUtils.deleteOldBackgroundImage(this)
        }
        BackgroundUtils.setBackgroundImagePath(this, path)
        BackgroundUtils.setBackgroundType(this, BackgroundType.IMAGE)
        onCustomColorsChanged()
        backgroundDialog?.dismiss()
    }

    /** A colour picked by hand leaves the saved theme: none is marked active any more. */
    private fun onCustomColorsChanged() {
        // The look no longer matches a stored theme, so the active theme is cleared, the reader is
        // marked customised and every preview and row is refreshed.
        ReaderThemeManager.clearActiveTheme(this)
        ThemeUtils.markReaderCustomized(this)
        applyReaderColors()
        bindThemeRows()
        updateNightModeButton()
    }

    private fun colorSwatch(color: Int, onClick: () -> Unit): View {
        // 36 dp squares with a quarter-size gap: at density 3, 108 px with a 27 px margin.
        val size = (36 * resources.displayMetrics.density).toInt()
        return View(this).apply {
            setBackgroundColor(color)
            layoutParams = LinearLayout.LayoutParams(size, size).apply { marginEnd = size / 4 }
            setOnClickListener { onClick() }
        }
    }

    private fun applyTypography() {
        // Pages must be rebuilt for a new size or spacing; vertical rows only need the adapter
        // updated.
        if (isHorizontalMode()) {
            resetRenderedOverflowGuard()
            repaginateContent(readerParagraphPadding())
        } else {
            scrollAdapter?.updateTextSize(fontSize, readerParagraphPadding())
            scrollAdapter?.updateLineSpacing()
        }
    }

    private fun changeScrollMode(mode: ReaderScrollMode) {
        // The neighbour load is cancelled so it cannot add rows to the adapter being replaced. The
        // offset is read before the mode changes, because currentCharOffset reads the old mode's
        // structures.
        neighbourJob?.cancel()
        val offset = currentCharOffset()
        scrollMode = mode
        settings.edit().putString(KEY_SCROLL_MODE, mode.preferenceValue).apply()
        applyScrollMode()
        if (allContentData.isNotEmpty()) {
            // Only the current chapter is kept, so both modes start from the same content.
            val chapterContent = allContentData.filter { it.chapterid == chapterId }
            allContentData.clear()
            allContentData.addAll(chapterContent)
            renderContent(offset)
        }
        // Pagination is checked again after the next global layout, once the new layout manager
        // has sized the list.
        viewport.viewTreeObserver.addOnGlobalLayoutListener(NovelReadRepaginateListener(viewport, this))
    }

    // ---------------------------------------------------------------- progress and bookshelf

    private fun currentCharOffset(): Int {
        // Horizontal mode uses the first entity of the shown page, vertical mode the first visible
        // row.
        val entity = if (isHorizontalMode()) {
            currentPages.getOrNull(currentPage)?.firstOrNull()
        } else {
            val first = (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: -1
            allContentData.getOrNull(first)
        }
        // An entity from another chapter, or none, gives -1, which reopens at the chapter start.
        return if (entity != null && entity.chapterid == chapterId) entity.sourceTextOffset else -1
    }

    private fun saveReadingPosition() {
        if (articleId <= 0 || chapterId <= 0) return
        // The stored position is the page within the chapter in horizontal modes and the scroll
        // percent in vertical mode.
        val position = if (isHorizontalMode()) chapterPageIndex() else pageSeekBar.progress
        bookmarkManager.saveBookmark(articleId, chapterId, position, currentCharOffset())
    }

    fun checkBookInBookcase() {
        // Runs in the activity's lifecycle scope, so it stops when the activity is destroyed.
        lifecycleScope.launch { NovelReadCheckBookInBookcase.checkBookInBookcase(this@NovelReadActivity) }
    }

    /**
     * Sends the reading position to the bookshelf entry. Without [force] it is sent only when the
     * chapter changed since the last sync.
     */
    fun syncCurrentBookcaseProgress(force: Boolean) {
        // Nothing is sent without a shelf entry, a book in the shelf and a real chapter.
        val caseid = currentCaseid ?: return
        if (!isInBookcase || chapterId <= 0) return
        if (!force && chapterId == lastSyncedChapterId) return
        // The chapter counts as synced before the request returns, and both callbacks ignore the
        // result, so a failed request is not retried until the chapter changes or a forced sync
        // runs.
        lastSyncedChapterId = chapterId
        val flat = flatChapters()
        // Chapter order is 1-based and sent as null when the chapter is not in the catalog; the
        // page is only sent in horizontal modes.
        val order = flat.indexOfFirst { it.chapterid == chapterId }
        network.updateBookcaseProgress(
            caseid = caseid,
            chapterid = chapterId,
            chaptername = chapterTitle(chapterId).ifBlank { null },
            chapterorder = if (order >= 0) order + 1 else null,
            pageid = if (isHorizontalMode()) chapterPageIndex() else null,
            onSuccess = { },
            onError = { }
        )
    }

    private fun toggleBookcase() {
        if (!TokenUtils.checkTokenAndPrompt(this)) return
        // The entry id is read before the coroutine starts, so the branch works on the state at
        // tap time.
        val caseid = currentCaseid
        lifecycleScope.launch {
            if (isInBookcase && caseid != null) {
                NovelReadRemoveFromBookcase.removeFromBookcase(this@NovelReadActivity, caseid)
            } else {
                NovelReadAddToBookcase.addToBookcase(this@NovelReadActivity, 0)
            }
        }
    }

    fun updateBookcaseStatusButton() {
        bookcaseStatus.text = if (isInBookcase) "已在书架" else "加入书架"
    }

    fun refreshBookcaseStatus() = NovelReadCheckBookInBookcase.refreshBookcaseStatus(this)

    fun onAddedToBookcase() = NovelReadAddToBookcase.onAddedToBookcase(this)

    fun onRemovedFromBookcase() = NovelReadRemoveFromBookcase.onRemovedFromBookcase(this)

    fun showNetworkError() = NovelReadAddToBookcase.showNetworkError(this)

    companion object {
        // Keys in the "settings" preferences.
        private const val KEY_FONT_SIZE = "reader_font_size"
        private const val KEY_SCROLL_MODE = "reader_scroll_mode"
        private const val KEY_PAGE_TURN_DIRECTION = "reader_page_turn_direction"
        private const val KEY_DAY_THEME_ID = "reader_day_theme_id"
        private const val KEY_CHAPTER_COMMENT_PAGE = "reader_chapter_comment_page"
        private const val KEY_VOLUME_KEY_TURN = "reader_volume_key_turn"
        private const val KEY_BRIGHTNESS = "reader_brightness"
        // 15,000 ms, so auto paging turns a page every 15 seconds.
        private const val AUTO_PAGE_INTERVAL_MS = 15_000L
        private const val NIGHT_THEME_ID = "builtin_night"
        // The default must lie between the minimum and maximum below for the font-size bar to show
        // it.
        private const val DEFAULT_FONT_SIZE = 20f
        private const val MIN_FONT_SIZE = 12f
        private const val MAX_FONT_SIZE = 32f
        // Used by onPageOverflow: after three shrink-and-repaginate rounds, further overflow
        // reports are ignored until the guard is reset.
        private const val MAX_OVERFLOW_REPAGINATIONS = 3
    }
}
