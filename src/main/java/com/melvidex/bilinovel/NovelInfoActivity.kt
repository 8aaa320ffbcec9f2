/*
 * Shows the detail page for the book whose id arrives in the "articleId" extra, and rejects any id
 * of zero or below before anything loads. onCreate builds the views, then starts independent loads
 * for book info, volumes, shelf state, vote status, flower count, the user's rating, the review
 * preview and fans, and each callback fills only its own part of the screen. bindBook can run
 * several times, for cached, unchanged and fresh data, and it reveals the content and starts the
 * creator and recommendation sections on the first call. Click handlers and the helpers they start
 * share mutable fields such as isInBookcase, hasVotedToday, voteInFlight, bookcaseReadChapterId
 * and myRating, which gate what each tap does.
 */
package com.melvidex.bilinovel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity
import com.melvidex.bilinovel.NovelInfo.BookCoverBackdrop
import com.melvidex.bilinovel.NovelInfo.BookCoverMotion
import com.melvidex.bilinovel.NovelInfo.BookFansPanel
import com.melvidex.bilinovel.NovelInfo.BookTitleWrapping
import com.melvidex.bilinovel.NovelInfo.BookReviewActivity
import com.melvidex.bilinovel.NovelInfo.BookReviewAdapter
import com.melvidex.bilinovel.NovelInfo.BookReviewDetailActivity
import com.melvidex.bilinovel.NovelInfo.BookReviewItem
import com.melvidex.bilinovel.NovelInfo.CoverTitleBookAdapter
import com.melvidex.bilinovel.NovelInfo.EggGiftBottomSheetFragment
import com.melvidex.bilinovel.NovelInfo.GiftBottomSheetDialog
import com.melvidex.bilinovel.NovelInfo.InteractionActivity
import com.melvidex.bilinovel.NovelInfo.NovelDetailMenu
import com.melvidex.bilinovel.NovelInfo.NovelDetailPresentation
import com.melvidex.bilinovel.NovelInfo.RatingBottomSheetDialog
import com.melvidex.bilinovel.NovelInfo.VolumeCoverAdapter
import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.catalogFragment.BottomSheetFragment
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterEntity
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BookApiService
import com.melvidex.bilinovel.http.Service.GiftApiService
import com.melvidex.bilinovel.http.Service.VoteApiService
import com.melvidex.bilinovel.utlis.BookmarkManager
import com.melvidex.bilinovel.utlis.LanguageMaterialDialogBuilder
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.loadWithReferer
import com.melvidex.bilinovel.utlis.redirectForReadLogin
import com.melvidex.bilinovel.utlis.redirectGuestBook
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 书籍详情页：封面与信息、目录、开始/继续阅读、书架、推荐票、鲜花、鸡蛋、评分、书评、粉丝、创作者与相关推荐。
 */
class NovelInfoActivity : AppCompatActivity() {

    companion object {
        /**
         * Request key for the egg sheet's fragment result; onCreate listens on it and copies the
         * bundle's "total" into the egg counter.
         */
        private const val EGG_GIFT_RESULT = "eggGift"

        /**
         * Guests opening a book of rGroup 1 go to login instead. Everything else goes through the
         * cover motion, which carries the cover and title into this page.
         */
        fun open(
            context: Context,
            articleId: Int,
            coverView: ImageView? = null,
            coverUrl: String? = null,
            protectedView: TextView? = null,
            rGroup: Int? = null
        ) {
            // When redirectGuestBook reports that it has taken over navigation, the open stops
            // here and no detail page starts.
            if (context.redirectGuestBook(rGroup)) return
            // The cover view, cover URL and protected view may all be null, for callers that have
            // no visible cover to carry over.
            BookCoverMotion.open(context, articleId, coverView, coverUrl, protectedView, null)
        }
    }

    /**
     * Stays -1 until onCreate reads the extra, and onCreate finishes the page for any value of
     * zero or below, so later code only runs with a positive id.
     */
    var articleId: Int = -1

    /**
     * Set in initViews; its text is the title source for the gift sheets, the review pages,
     * sharing and the reader intent, so it holds the real title only after bindBook.
     */
    lateinit var novelTitle: TextView

    /**
     * toggleBookcase removes the book only when this is true and currentBookcaseCaseId is
     * non-null; any other combination takes the add path.
     */
    var isInBookcase = false

    var currentBookcaseCaseId: Int? = null

    /** Read position kept on the shelf; -1 means none. */
    var bookcaseReadChapterId = -1

    /**
     * Drives the footer label through updateVoteButton, and makes vote() stop with a toast instead
     * of opening the confirm dialog.
     */
    var hasVotedToday = false

    /**
     * Set to true just before performVoteRequest launches; vote() and the confirm button both
     * return while it is true, so a second tap cannot send another ticket.
     */
    var voteInFlight = false

    /** Bumped for every status check and vote, so only the latest status result is applied. */
    var voteStatusRequestId = 0

    val voteApiService: VoteApiService = RetrofitClient.getService(VoteApiService::class.java)

    val bookReviewApiService: BookApiService = RetrofitClient.instance

    private val giftApiService: GiftApiService = RetrofitClient.getService(GiftApiService::class.java)

    /**
     * The four creator lists are matched by identity in applyPeopleRecommendationSection to pick
     * which section to hide or show, so each must stay bound to its own section.
     */
    lateinit var rvSameAuthor: RecyclerView
    lateinit var rvSameTranslator: RecyclerView
    lateinit var rvSameIllustrator: RecyclerView
    lateinit var rvSameProofreader: RecyclerView
    lateinit var sameAuthorAdapter: CoverTitleBookAdapter
    lateinit var sameTranslatorAdapter: CoverTitleBookAdapter
    lateinit var sameIllustratorAdapter: CoverTitleBookAdapter
    lateinit var sameProofreaderAdapter: CoverTitleBookAdapter
    lateinit var sameAuthorAvatar: ImageView
    lateinit var sameTranslatorAvatar: ImageView
    lateinit var sameProofreaderAvatar: ImageView

    /**
     * Created in onCreate only after the id check passes, bound to lifecycleScope so its requests
     * stop with the page.
     */
    private lateinit var networkRequestUtil: NetworkRequestUtil
    private lateinit var novelCover: ImageView
    private lateinit var novelBackdrop: ImageView
    private lateinit var content: View
    private lateinit var loadingLayout: View
    private lateinit var startRead: TextView
    private lateinit var addToBookshelf: TextView
    private lateinit var footerRecommendLabel: TextView
    private lateinit var flowerNumber: TextView
    private lateinit var eggNumber: TextView
    private lateinit var votesNumber: TextView
    private lateinit var volumeCoverAdapter: VolumeCoverAdapter
    private lateinit var alsoReadingAdapter: CoverTitleBookAdapter
    private lateinit var bookReviewAdapter: BookReviewAdapter
    private lateinit var fansPanel: BookFansPanel

    /**
     * Null when prepare returns null; bindBook then reveals the content immediately instead of
     * waiting for the cover to arrive.
     */
    private var coverEntry: BookCoverMotion.Entry? = null
    /**
     * Null until the first bindBook. It acts as the "first bind" flag and decides whether a load
     * error replaces the page or is ignored.
     */
    private var book: BookItem? = null
    /**
     * Empty until the chapter request succeeds; startReading, showCatalog and the chapter order
     * all read it, so they behave differently before the catalog arrives.
     */
    private var volumes: List<ChapterEntity> = emptyList()
    /**
     * Ensures the creator and recommendation sections load once, even though bindBook runs again
     * for fresh data.
     */
    private var sectionsLoaded = false
    /**
     * Kept so a new forced load cancels the previous one and a slower, older response cannot
     * overwrite a newer list.
     */
    private var bookReviewsJob: Job? = null
    /** The user's own rating on the server's 0–10 scale; 0 means not rated. */
    private var myRating = 0
    /**
     * At most one rating sheet is open; a new one first closes the old one, and onDestroy closes
     * it so it does not outlive the page.
     */
    private var ratingDialog: RatingBottomSheetDialog? = null

    /**
     * Registered as a field initializer, so it exists before the activity is started, as the
     * Activity Result API requires; the detail page opened from openBookReview reports back
     * through it too.
     */
    private val bookReviewLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // A review published or changed on the review pages reloads the preview from the server.
        if (result.resultCode == Activity.RESULT_OK) {
            // The cached lists for this book are dropped so other screens reading the cache do not
            // show the old list; force = true also makes the reload below skip the cache read.
            CommunityFeedCacheStore.invalidateBookReviewLists(articleId)
            loadBookReviews(true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before any view exists.
        BookCoverMotion.postponeIfShared(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_novel_info)
        // A missing extra yields -1, which the check below rejects.
        articleId = intent.getIntExtra("articleId", -1)
        if (articleId <= 0) {
            ToastUtils.showToast(this, "参数错误")
            finish()
            return
        }
        networkRequestUtil = NetworkRequestUtil(lifecycleScope, this)
        initViews()
        // prepare receives novelCover, novelTitle and content, so initViews must run before it.
        coverEntry = BookCoverMotion.prepare(this, novelCover, novelTitle, content)
        // The cast requires the loading layout to be a ViewGroup; any other view type throws
        // ClassCastException here.
        coverEntry?.attachLoading(loadingLayout as ViewGroup)
        // The listener is tied to this lifecycle; if the bundle has no "total", getInt returns 0
        // and the counter shows 0.
        supportFragmentManager.setFragmentResultListener(EGG_GIFT_RESULT, this) { _, bundle ->
            eggNumber.text = bundle.getInt("total").toString()
        }
        // These loads run independently and finish in any order, so each callback touches only its
        // own views. The volume list may arrive before the book, in which case its cover URL is
        // empty.
        loadNovelInfo()
        loadVolumeCovers()
        checkBookInBookcase()
        checkTodayVotedStatus()
        refreshFlowerStat()
        loadMyRating()
        loadBookReviews(false)
        fansPanel.load(articleId)
    }

    override fun onDestroy() {
        // Closed before super.onDestroy so the sheet is dismissed while the window still exists.
        ratingDialog?.closeImmediately()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Coming back from the reader may have moved the read position.
        if (::startRead.isInitialized) updateStartReadButtonText()
    }

    private fun initViews() {
        novelTitle = findViewById(R.id.novelTitle)
        novelTitle.transformationMethod = BookTitleWrapping
        novelCover = findViewById(R.id.novelCover)
        novelBackdrop = findViewById(R.id.novelBackdrop)
        content = findViewById(R.id.nestedScrollView)
        loadingLayout = findViewById(R.id.novelInfoLoadingLayout)
        startRead = findViewById(R.id.startRead)
        addToBookshelf = findViewById(R.id.footerFavoriteLabel)
        footerRecommendLabel = findViewById(R.id.footerRecommendLabel)
        flowerNumber = findViewById(R.id.flowerNumber)
        eggNumber = findViewById(R.id.eggNumber)
        votesNumber = findViewById(R.id.votesNumber)
        sameAuthorAvatar = findViewById(R.id.sameAuthorAvatar)
        sameTranslatorAvatar = findViewById(R.id.sameTranslatorAvatar)
        sameProofreaderAvatar = findViewById(R.id.sameProofreaderAvatar)

        // supportFinishAfterTransition plays the return transition when one is set, and otherwise
        // simply finishes.
        findViewById<View>(R.id.btnBack).setOnClickListener { supportFinishAfterTransition() }
        findViewById<View>(R.id.btnDetailSearch).setOnClickListener { startActivity(Intent(this, SearchActivity::class.java)) }
        findViewById<View>(R.id.btnDetailMore).setOnClickListener { anchor ->
            NovelDetailMenu.show(
                anchor,
                onHome = { startActivity(MainActivity.createHomeIntent(this)) },
                onShare = { shareBook() },
                onBrowser = { openInBrowser() }
            )
        }
        startRead.setOnClickListener { startReading() }
        findViewById<View>(R.id.addToBookshelf).setOnClickListener { toggleBookcase() }
        // The footer button and the vote row share one handler, as do the three rating entries
        // below.
        findViewById<View>(R.id.btnFooterRecommend).setOnClickListener { vote() }
        findViewById<View>(R.id.voteLayout).setOnClickListener { vote() }
        findViewById<View>(R.id.btnFooterReview).setOnClickListener { showRatingDialog() }
        findViewById<View>(R.id.ratingLayout).setOnClickListener { showRatingDialog() }
        findViewById<View>(R.id.myRatingButton).setOnClickListener { showRatingDialog() }
        findViewById<View>(R.id.flowerLayout).setOnClickListener {
            // The sheet opens only when the token check passes; its callback reloads the flower
            // count after a gift.
            if (TokenUtils.checkTokenAndPrompt(this)) {
                GiftBottomSheetDialog(this, articleId, novelTitle.text.toString()) { refreshFlowerStat() }.show()
            }
        }
        findViewById<View>(R.id.eggLayout).setOnClickListener {
            if (TokenUtils.checkTokenAndPrompt(this)) {
                // Its result comes back through the EGG_GIFT_RESULT listener set in onCreate, not
                // through a callback.
                EggGiftBottomSheetFragment.newInstance(articleId, novelTitle.text.toString())
                    .show(supportFragmentManager, "eggGift")
            }
        }
        findViewById<View>(R.id.interactionLayout).setOnClickListener {
            startActivity(Intent(this, InteractionActivity::class.java).putExtra("articleId", articleId))
        }
        findViewById<View>(R.id.tableContents).setOnClickListener { showCatalog(null) }
        findViewById<View>(R.id.btnAllVolumes).setOnClickListener { showCatalog(null) }
        // One listener serves both the "all reviews" row and the footer button; the review page's
        // result comes back through bookReviewLauncher.
        val openReviews = View.OnClickListener {
            bookReviewLauncher.launch(
                Intent(this, BookReviewActivity::class.java)
                    .putExtra("articleId", articleId)
                    .putExtra("articleName", novelTitle.text.toString())
            )
        }
        findViewById<View>(R.id.layoutAllBookReview).setOnClickListener(openReviews)
        findViewById<View>(R.id.btnFooterBookReviews).setOnClickListener(openReviews)

        volumeCoverAdapter = VolumeCoverAdapter { volume -> showCatalog(volume) }
        findViewById<RecyclerView>(R.id.rvVolumeCovers).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = volumeCoverAdapter
        }
        // Tapping the book that is already shown does nothing, so the page never opens a second
        // copy of itself.
        val openRelated: (NovelResponseEntity, ImageView) -> Unit = { item, cover ->
            if (item.articleId != articleId) open(this, item.articleId, cover, item.cover, null, item.rGroup)
        }
        rvSameAuthor = horizontalList(R.id.rvSameAuthor)
        rvSameTranslator = horizontalList(R.id.rvSameTranslator)
        rvSameIllustrator = horizontalList(R.id.rvSameIllustrator)
        rvSameProofreader = horizontalList(R.id.rvSameProofreader)
        // Each creator list gets its own adapter with the same click handler, so a book opened
        // from any list goes through open() and its guest check.
        sameAuthorAdapter = CoverTitleBookAdapter(onItemClick = openRelated).also { rvSameAuthor.adapter = it }
        sameTranslatorAdapter = CoverTitleBookAdapter(onItemClick = openRelated).also { rvSameTranslator.adapter = it }
        sameIllustratorAdapter = CoverTitleBookAdapter(onItemClick = openRelated).also { rvSameIllustrator.adapter = it }
        sameProofreaderAdapter = CoverTitleBookAdapter(onItemClick = openRelated).also { rvSameProofreader.adapter = it }
        // The "also reading" list is not kept as a field; only its adapter is reached later,
        // through applyReadingRecommendationSection.
        alsoReadingAdapter = CoverTitleBookAdapter(onItemClick = openRelated)
        horizontalList(R.id.rvAlsoReading).adapter = alsoReadingAdapter

        bookReviewAdapter = BookReviewAdapter(
            onItemClick = { review -> openBookReview(review) },
            simpleMode = true,
            maxDisplayCount = 3
        )
        findViewById<RecyclerView>(R.id.rvBookReview).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = bookReviewAdapter
        }
        fansPanel = BookFansPanel(this, findViewById(R.id.bookFansSection))
        // Sets the shelf and vote labels to their "not yet" state until the network checks say
        // otherwise.
        updateAddToBookcaseButton(false)
        updateVoteButton()
    }

    /**
     * Only the horizontal layout manager is set here; each caller attaches its own adapter.
     */
    private fun horizontalList(id: Int): RecyclerView = findViewById<RecyclerView>(id).apply {
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    // ===== 书籍信息 =====

    private fun loadNovelInfo() {
        // Only this call passes countVisit = true; refreshNovelInfo omits it. Cached, unchanged
        // and fresh results all go through bindBook.
        networkRequestUtil.getNovelInfo(
            articleId,
            countVisit = true,
            onCacheRead = { bindBook(it) },
            onUnchanged = { bindBook(it) },
            onSuccess = { bindBook(it) },
            onError = { error ->
                if (redirectForReadLogin(error)) return@getNovelInfo
                // A cached copy already on screen stays; only an empty page shows the error.
                if (book == null) showLoadError(error)
            }
        )
    }

    /** Reloads the counters after a vote or rating; failures keep what is shown. */
    fun refreshNovelInfo(articleId: Int) {
        networkRequestUtil.getNovelInfo(articleId, onSuccess = { bindBook(it) }, onError = {})
    }

    private fun showLoadError(error: Throwable) {
        // The loading overlay comes back over the page with a retry prompt in place of the spinner
        // text.
        loadingLayout.visibility = View.VISIBLE
        findViewById<TextView>(R.id.loadingText).apply {
            text = "${error.message ?: "加载失败"}，点击重试"
            setOnClickListener {
                text = "加载中…"
                // The listener is removed on tap so repeated taps start only one load; if that
                // load fails too, showLoadError installs the listener again.
                setOnClickListener(null)
                loadNovelInfo()
            }
        }
    }

    private fun bindBook(item: BookItem) {
        // Read before book is overwritten, so it is true only on the very first bind.
        val first = book == null
        book = item
        novelTitle.text = item.title
        novelTitle.contentDescription = item.title
        findViewById<TextView>(R.id.novelAuthor).apply {
            text = item.author
            setOnClickListener { openCreator("author", "authorId", item.authorId, "authorName", item.author) }
        }
        bindCreatorRow(R.id.novelTranslatorGroup, R.id.novelTranslator, item.translator) {
            openCreator("translator", "translatorId", item.translatorId, "translatorName", item.translator)
        }
        bindCreatorRow(R.id.novelIllustratorGroup, R.id.novelIllustrator, item.illustrator) {
            // The illustrator row passes 0 as the id, together with the name.
            openCreator("illustrator", "illustratorId", 0, "illustratorName", item.illustrator)
        }
        // A null proofreader name becomes "", which bindCreatorRow treats as blank and hides the
        // row.
        bindCreatorRow(R.id.novelProofreaderGroup, R.id.novelProofreader, item.proofreaderName.orEmpty()) {
            openCreator("proofreader", "proofreaderId", item.proofreaderId, "proofreaderName", item.proofreaderName.orEmpty())
        }
        // Only fullFlag 1 shows as finished; every other value shows as ongoing.
        findViewById<TextView>(R.id.novelState).text = if (item.fullFlag == 1) "已完结" else "连载中"
        findViewById<TextView>(R.id.novelWord).text = "${item.words} 字"
        findViewById<TextView>(R.id.novelLastUpdate).text = item.lastUpdates
        findViewById<TextView>(R.id.latestChapter).text =
            NovelDetailPresentation.latestChapterLabel(item.lastChapter, item.lastChapterVolume)
        findViewById<TextView>(R.id.bookSummary).text = item.desc
        findViewById<TextView>(R.id.ratingValue).text = NovelDetailPresentation.ratingText(item.rating)
        votesNumber.text = item.allVote.toString()
        flowerNumber.text = item.allFlower.toString()
        eggNumber.text = item.allEgg.toString()
        val notice = NovelDetailPresentation.noticeText(item.notice)
        // A null notice hides the whole notice block; the body is still set so no old text is left
        // behind.
        findViewById<View>(R.id.novelNotice).visibility = if (notice == null) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.novelNoticeBody).text = notice.orEmpty()
        bindTags(item.tags)
        novelCover.loadWithReferer(item.imageUrl)
        BookCoverBackdrop.load(novelBackdrop, item.imageUrl)
        // With a cover flight running, the page is revealed once the cover has arrived.
        val reveal = {
            loadingLayout.visibility = View.GONE
            content.visibility = View.VISIBLE
        }
        // Without a cover entry the reveal runs at once. Because bindBook can run more than once,
        // the reveal can be requested again; it only sets visibilities.
        coverEntry?.afterArrival(reveal) ?: reveal()
        // loadSections sets sectionsLoaded, so after the first bind later binds (fresh data after
        // a cached copy, or refreshNovelInfo) skip it.
        if (first || !sectionsLoaded) loadSections(item)
    }

    private fun bindCreatorRow(groupId: Int, textId: Int, name: String, onClick: () -> Unit) {
        // A blank name hides the whole label group, not just the text.
        findViewById<View>(groupId).visibility = if (name.isBlank()) View.GONE else View.VISIBLE
        findViewById<TextView>(textId).apply {
            text = name
            setOnClickListener { onClick() }
        }
    }

    private fun bindTags(tags: List<String>) {
        val container = findViewById<FlexboxLayout>(R.id.novelHeaderTags)
        // Cleared first so repeated binds do not stack duplicate tags.
        container.removeAllViews()
        tags.filter { it.isNotBlank() }.forEach { tag ->
            val view = TextView(this)
            view.text = tag
            // setPadding takes raw pixels, so these values are not scaled by screen density.
            view.setPadding(16, 6, 16, 6)
            view.setOnClickListener { startActivity(TagFilterActivity.newIntent(this, tag)) }
            container.addView(view)
        }
    }

    private fun openCreator(role: String, idKey: String, id: Int, nameKey: String, name: String) {
        // Each role uses its own extra keys; for example, a translator sends "profileRole" =
        // "translator" with "translatorId" and "translatorName".
        startActivity(
            Intent(this, AuthorProfileActivity::class.java)
                .putExtra("profileRole", role)
                .putExtra(idKey, id)
                .putExtra(nameKey, name)
        )
    }

    /** Creator profiles and recommendations load once per page, after the first book data. */
    private fun loadSections(item: BookItem) {
        // Set before any request starts, so a bind that arrives while they run does not start them
        // again.
        sectionsLoaded = true
        findViewById<TextView>(R.id.sameAuthorName).text = item.author
        findViewById<TextView>(R.id.sameTranslatorName).text = item.translator
        findViewById<TextView>(R.id.sameIllustratorName).text = item.illustrator
        findViewById<TextView>(R.id.sameProofreaderName).text = item.proofreaderName.orEmpty()
        findViewById<View>(R.id.sameAuthorHeaderRow).setOnClickListener {
            openCreator("author", "authorId", item.authorId, "authorName", item.author)
        }
        findViewById<View>(R.id.sameProofreaderHeaderRow).setOnClickListener {
            openCreator("proofreader", "proofreaderId", item.proofreaderId, "proofreaderName", item.proofreaderName.orEmpty())
        }
        loadCreatorProfiles(lifecycleScope, item)
        val loggedIn = TokenUtils.isLogin(this)
        // The heading is chosen from the login state when the sections load and is not changed
        // here later.
        findViewById<TextView>(R.id.tvAlsoReadingTitle).text = if (loggedIn) "读过这本书的人还在读" else "本周热门"
        lifecycleScope.launch { loadRecommendationSections(item, loggedIn, item.hasTranslator) }
    }

    fun applyPeopleRecommendationSection(
        list: RecyclerView,
        adapter: CoverTitleBookAdapter,
        result: Result<List<NovelResponseEntity>>
    ) {
        // Matching is by RecyclerView identity; any list that is not the author, translator or
        // illustrator list maps to the proofreader section.
        val section = when (list) {
            rvSameAuthor -> R.id.sameAuthorSection
            rvSameTranslator -> R.id.sameTranslatorSection
            rvSameIllustrator -> R.id.sameIllustratorSection
            else -> R.id.sameProofreaderSection
        }
        // An empty or failed section is hidden; the page has other sections to show.
        val books = result.getOrNull().orEmpty()
        // A failed result gets the same handling as an empty list: the adapter is cleared and the
        // section hidden.
        adapter.setData(books)
        findViewById<View>(section).visibility = if (books.isEmpty()) View.GONE else View.VISIBLE
    }

    fun applyReadingRecommendationSection(result: Result<List<NovelResponseEntity>>) {
        val state = findViewById<TextView>(R.id.tvAlsoReadingState)
        // The section stays visible in every outcome; the state text covers both the empty case
        // and the failure case.
        findViewById<View>(R.id.alsoReadingSection).visibility = View.VISIBLE
        result.onSuccess { books ->
            alsoReadingAdapter.setData(books)
            // An empty success shows "暂无推荐" with no click action, which also clears any earlier
            // retry listener.
            state.visibility = if (books.isEmpty()) View.VISIBLE else View.GONE
            state.text = "暂无推荐"
            state.setOnClickListener(null)
        }.onFailure { error ->
            state.visibility = View.VISIBLE
            state.text = "${error.message ?: "推荐加载失败"} · 点击重试"
            state.setOnClickListener {
                // The retry needs the book; before any bind the tap does nothing. The login state
                // is read again at tap time.
                val item = book ?: return@setOnClickListener
                state.text = "加载中…"
                lifecycleScope.launch { loadRecommendationSections(item, TokenUtils.isLogin(this@NovelInfoActivity), item.hasTranslator) }
            }
        }
    }

    // ===== 目录与阅读 =====

    private fun loadVolumeCovers() {
        val state = findViewById<TextView>(R.id.volumeLoadState)
        // Each attempt, including a retry, first hides the previous error.
        state.visibility = View.GONE
        networkRequestUtil.getChapter(
            articleId,
            onSuccess = { list, _ ->
                volumes = list.filterIsInstance<ChapterEntity>()
                volumeCoverAdapter.submitVolumes(volumes, book?.imageUrl.orEmpty())
                val chapterCount = volumes.sumOf { it.chapterList.size }
                findViewById<TextView>(R.id.allVolumesLabel).text = "共 ${volumes.size} 卷 · $chapterCount 章"
                updateStartReadButtonText()
            },
            onError = { error ->
                if (redirectForReadLogin(error)) return@getChapter
                state.visibility = View.VISIBLE
                state.text = "${error.message ?: "目录加载失败"} · 点击重试"
                state.setOnClickListener { loadVolumeCovers() }
            }
        )
    }

    private fun showCatalog(volume: ChapterEntity?) {
        val item = book
        // An empty volume list is passed as null instead of an empty list, and the read position
        // comes from readChapterId.
        BottomSheetFragment.newInstance(
            articleId,
            novelTitle.text.toString(),
            readChapterId(),
            0,
            item?.imageUrl.orEmpty(),
            item?.author.orEmpty(),
            item?.desc.orEmpty(),
            initialVolume = volume,
            initialCatalog = volumes.takeIf { it.isNotEmpty() }
        ).show(supportFragmentManager, "catalog")
    }

    /** The shelf position wins over the local bookmark; -1 when neither is known. */
    private fun readChapterId(): Int {
        // A shelf position of 1234 is returned as is; only values of zero or below fall through to
        // the local bookmark.
        if (bookcaseReadChapterId > 0) return bookcaseReadChapterId
        return BookmarkManager(this).getBookmarkChapterId(articleId)
    }

    fun updateStartReadButtonText() {
        startRead.text = if (readChapterId() > 0) "继续阅读" else "开始阅读"
    }

    private fun startReading() {
        // Without a known position, reading starts at the first chapter of the first volume that
        // has chapters.
        val chapterId = readChapterId().takeIf { it > 0 }
            ?: volumes.firstOrNull { it.chapterList.isNotEmpty() }?.chapterList?.first()?.chapterid
        // Null means there is no position and no loaded chapter; the catalog is reloaded only if
        // no volumes are present, not if all of them are empty.
        if (chapterId == null) {
            ToastUtils.showToast(this, "目录加载中，请稍后")
            if (volumes.isEmpty()) loadVolumeCovers()
            return
        }
        val item = book
        // The order counts across all volumes. With volumes of 3 and 2 chapters, the first chapter
        // of the second volume has index 3 and is sent as chapterOrder 4.
        val order = volumes.flatMap { it.chapterList }.indexOfFirst { it.chapterid == chapterId }
        val intent = Intent(this, NovelReadActivity::class.java)
            .putExtra("articleId", articleId)
            .putExtra("chapterId", chapterId)
            .putExtra("articleName", novelTitle.text.toString())
            .putExtra("articlePoster", item?.imageUrl.orEmpty())
            .putExtra("articleAuthor", item?.author.orEmpty())
            .putExtra("articleIntro", item?.desc.orEmpty())
        // When the chapter is not in the loaded list, the index is -1 and no order extra is sent.
        if (order >= 0) intent.putExtra("chapterOrder", order + 1)
        startActivity(intent)
    }

    // ===== 书架 =====

    fun checkBookInBookcase() {
        // Guests skip the check, so the button keeps its "加入书架" state.
        if (!TokenUtils.isLogin(this)) return
        lifecycleScope.launch(Dispatchers.IO) { checkBookInBookcaseAction() }
    }

    fun updateAddToBookcaseButton(inBookcase: Boolean) {
        addToBookshelf.text = if (inBookcase) "已在书架" else "加入书架"
        // The icon's selected state mirrors the label, so its drawable can switch with it.
        findViewById<View>(R.id.footerFavoriteIcon).isSelected = inBookcase
    }

    private fun toggleBookcase() {
        if (!TokenUtils.checkTokenAndPrompt(this)) return
        // The case id is read once, so the removal uses the value seen at tap time.
        val caseId = currentBookcaseCaseId
        if (isInBookcase && caseId != null) {
            lifecycleScope.launch(Dispatchers.IO) { removeFromBookcase(caseId) }
        } else {
            // Any state where the book is not known to be on the shelf with a case id goes to the
            // add action.
            lifecycleScope.launch(Dispatchers.IO) { AddToBookcaseAction(this@NovelInfoActivity, 0).run() }
        }
    }

    // ===== 推荐票 =====

    private fun userToken(): String? = getSharedPreferences("user", MODE_PRIVATE).getString("token", null)

    private fun checkTodayVotedStatus() {
        if (!TokenUtils.isLogin(this)) return
        // Each check takes a new id, so an older status result that arrives late can be recognized
        // and ignored.
        val requestId = ++voteStatusRequestId
        // The token is captured now, so the result can be tied to the account that asked.
        val owner = userToken()
        lifecycleScope.launch { checkTodayVotedStatusAction(articleId, requestId, owner) }
    }

    private fun vote() {
        if (!TokenUtils.checkTokenAndPrompt(this)) return
        if (hasVotedToday) {
            ToastUtils.showToast(this, "今日已投过推荐票")
            return
        }
        // A vote already being sent makes the tap do nothing, with no toast.
        if (voteInFlight) return
        // The ticket goes only once the user confirms it.
        val view = layoutInflater.inflate(R.layout.dialog_vote_confirm, null)
        val dialog = LanguageMaterialDialogBuilder(this).setView(view).create()
        view.findViewById<View>(R.id.btnVoteCancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.btnVoteConfirm).setOnClickListener {
            dialog.dismiss()
            // Checked again on confirm, because the status check or another vote may have settled
            // while the dialog was open.
            if (hasVotedToday || voteInFlight) return@setOnClickListener
            // With no stored token nothing is sent, and voteInFlight stays false.
            val owner = userToken() ?: return@setOnClickListener
            voteInFlight = true
            lifecycleScope.launch { performVoteRequest(articleId, owner) }
        }
        dialog.show()
    }

    fun updateVoteButton() {
        footerRecommendLabel.text = if (hasVotedToday) "今日已推荐" else "推荐"
        findViewById<View>(R.id.footerRecommendIcon).isSelected = hasVotedToday
    }

    // ===== 鲜花与评分 =====

    private fun refreshFlowerStat() {
        // Runs on the lifecycle scope, so leaving the page cancels the request.
        lifecycleScope.launch {
            try {
                applyFlowerStat(giftApiService.getNovelFlowerStat(articleId))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; the CancellationException
                // of kotlinx is this same Java class.
                throw e
            } catch (_: Exception) {
                // The count from the book info stays on screen.
            }
        }
    }

    fun updateFlowerNumberDisplay(count: Int) {
        flowerNumber.text = count.toString()
    }

    private fun loadMyRating() {
        // Guests keep the "not rated" labels set by the layout.
        if (!TokenUtils.isLogin(this)) return
        // A failed read keeps what is shown.
        networkRequestUtil.getMyRating(articleId, { showMyRating(it) }, {})
    }

    private fun showMyRating(rating: Int) {
        myRating = rating
        val rated = rating > 0
        // For example, a stored 7 becomes 3.5 for both the text and the stars.
        val text = NovelDetailPresentation.ratingText(rating / 2.0)
        // The server's 0–10 value is halved to fit the 0–5 star bar.
        findViewById<RatingBar>(R.id.myRatingStars).rating = rating / 2f
        findViewById<TextView>(R.id.myRatingLabel).text = if (rated) "我的评分 $text" else "尚未评分"
        findViewById<TextView>(R.id.myRatingButton).text = if (rated) "修改评分" else "去评分"
        findViewById<TextView>(R.id.footerRatingLabel).text = if (rated) "已评 $text" else "评分"
    }

    /** The sheet opens on the user's rating known to the page; its own read updates the page. */
    private fun showRatingDialog() {
        ratingDialog?.closeImmediately()
        // The first callback receives the sheet's own read of the rating; the second runs after a
        // submit and also reloads the page counters.
        ratingDialog = RatingBottomSheetDialog(this, articleId, networkRequestUtil, myRating, { showMyRating(it) }) { rating ->
            showMyRating(rating)
            refreshNovelInfo(articleId)
        }.also { it.show() }
    }

    // ===== 书评 =====

    fun loadBookReviews(force: Boolean) {
        // Guests see a prompt in place of reviews; tapping it opens the login page, and onRestart
        // reloads the reviews after returning.
        if (!TokenUtils.isLogin(this)) {
            showBookReviewMessage("登录后查看书评 · 点击登录") { openLoginForBookReviews() }
            return
        }
        if (!force) {
            // A cached first page for the "time" key is shown without any request; only force =
            // true skips it.
            CommunityFeedCacheStore.getBookReviewList(articleId, "time", 1)?.let {
                applyBookReviewList(it.items)
                return
            }
        }
        findViewById<View>(R.id.rvBookReviewLoading).visibility = View.VISIBLE
        // The previous review request is cancelled before the new one starts.
        bookReviewsJob?.cancel()
        bookReviewsJob = lifecycleScope.launch { loadBookReviewsRequest() }
    }

    fun applyBookReviewList(list: List<BookReviewItem>) {
        findViewById<View>(R.id.rvBookReviewLoading).visibility = View.GONE
        bookReviewAdapter.setData(list)
        val empty = findViewById<TextView>(R.id.tvNoBookReview)
        empty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        // The text and click action are reset because showBookReviewMessage may have left a login
        // prompt with a listener here.
        empty.text = "暂无书评，来写第一篇吧"
        empty.setOnClickListener(null)
    }

    fun showBookReviewMessage(message: String, onClick: () -> Unit) {
        findViewById<View>(R.id.rvBookReviewLoading).visibility = View.GONE
        // The list is cleared so no old reviews stay under the message.
        bookReviewAdapter.setData(emptyList())
        findViewById<TextView>(R.id.tvNoBookReview).apply {
            visibility = View.VISIBLE
            text = message
            setOnClickListener { onClick() }
        }
    }

    fun openLoginForBookReviews() {
        startActivity(Intent(this, LoginActivity::class.java))
    }

    private fun openBookReview(review: BookReviewItem) {
        // Returning from the detail page with RESULT_OK reloads the preview through the same
        // launcher callback.
        bookReviewLauncher.launch(
            Intent(this, BookReviewDetailActivity::class.java)
                .putExtra("articleId", articleId)
                .putExtra("topicId", review.topicid)
        )
    }

    override fun onRestart() {
        super.onRestart()
        // Logging in from this page shows the reviews and shelf state on return.
        loadBookReviews(false)
        // Returning from login or from other pages re-reads the shelf, the vote status and the
        // user's rating; the review preview may still come from the cache.
        checkBookInBookcase()
        checkTodayVotedStatus()
        loadMyRating()
    }

    // ===== 菜单 =====

    private fun bookUrl(): String = "https://www.bilinovel.com/novel/$articleId.html"

    private fun shareBook() {
        // The shared text is the title followed by the book's page address.
        val text = "${novelTitle.text} ${bookUrl()}"
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "分享"))
    }

    private fun openInBrowser() {
        // startActivity throws when no app can handle the VIEW intent; the catch turns that case
        // into a toast.
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(bookUrl())))
        } catch (_: Exception) {
            ToastUtils.showToast(this, "未找到浏览器")
        }
    }
}
