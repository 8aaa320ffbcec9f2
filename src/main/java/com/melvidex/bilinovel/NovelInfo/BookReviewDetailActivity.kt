/*
 * Shows one book review with its paged reply thread and a bottom composer for posting replies.
 * onCreate reads the ids from the intent; loadReviewDetail and loadReplies then either fill from
 * CommunityFeedCacheStore or fetch on the IO dispatcher and apply the result on the main thread,
 * and a progress bar stays up until both report ready. Loaded replies are held twice:
 * allReplyRawList keeps the visible raw items and replyList keeps the threaded order from
 * processReplies, with floor and poster lookup maps rebuilt after each change. More pages load as
 * the list nears its end, and every finished load steps toward a target reply named by the intent.
 * Posting, reactions, edits and management actions either patch the lists and cache locally or
 * trigger a forced page-1 reload.
 */
package com.melvidex.bilinovel.NovelInfo

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.core.view.WindowCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.User.UserDetailActivity
import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BaseResponse
import com.melvidex.bilinovel.http.Service.BookApiService
import com.melvidex.bilinovel.http.Service.NotificationApiService
import com.melvidex.bilinovel.notification.SystemNotificationHelper
import com.melvidex.bilinovel.utlis.ContentActionPopup
import com.melvidex.bilinovel.utlis.ContentDeletePolicy
import com.melvidex.bilinovel.utlis.ContentDeletionUi
import com.melvidex.bilinovel.utlis.ContentEditActivity
import com.melvidex.bilinovel.utlis.ContentEditPolicy
import com.melvidex.bilinovel.utlis.ReactionThrottle
import com.melvidex.bilinovel.utlis.ReplyComposerDrawerController
import com.melvidex.bilinovel.utlis.ReplyManagementUi
import com.melvidex.bilinovel.utlis.SubmitThrottle
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.TopicManagementUi
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import com.melvidex.bilinovel.utlis.clearVersionCheck
import com.melvidex.bilinovel.utlis.pauseImageLoadsWhileScrolling
import com.melvidex.bilinovel.utlis.prewarmRecycledPool
import com.melvidex.bilinovel.utlis.setupVersionCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Needs non-zero articleId and topicId extras. notifyId and targetReplyId are optional, and either
 * one being positive makes the first load skip the cache.
 */
class BookReviewDetailActivity : AppCompatActivity() {

    /**
     * Throttle keys. The review uses one fixed key, and each reply uses the prefix plus its postid
     * (for example reply:42). Taps on different replies never block each other, while a repeated
     * tap on the same item is dropped until its request finishes.
     */
    companion object {
        private const val REACTION_KEY_REVIEW = "review"
        private const val REACTION_KEY_REPLY_PREFIX = "reply:"
    }

    /**
     * Created when the activity is constructed. The notification service is built lazily on first
     * use, which is in markInteractionNotificationsRead.
     */
    private val apiService = RetrofitClient.getInstance().create(BookApiService::class.java)
    private val notificationApiService by lazy { RetrofitClient.getService(NotificationApiService::class.java) }

    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar

    private var articleId: Int = 0
    private var topicId: Long = 0L
    private var notifyId: Long = 0L
    /**
     * Positive only while a reply requested by the intent is still being searched for. Reset to 0
     * once it is found or every page has been tried.
     */
    private var targetReplyId: Long = 0L
    /**
     * The last page requested, not the last page applied. A failed page above 1 rolls it back so
     * the next scroll asks for the same page again.
     */
    private var currentPage = 1
    internal var totalPages = 1
    private val pageSize = 20
    /**
     * Set once both detailReady and repliesReady are true. It also gates the target-reply search,
     * so no paging toward the target happens before the first content is shown.
     */
    private var contentRevealed = false
    private var detailReady = false
    private var repliesReady = false
    /**
     * Set when a later page fails during a target search, which stops advanceToTargetReply from
     * retrying in a loop. The next loadReplies call clears it.
     */
    private var targetReplySearchPaused = false
    /**
     * Only reply loads are tracked, so a forced page-1 reload can cancel a page still in flight.
     */
    private var repliesJob: Job? = null
    private var isReviewLocked = false

    internal lateinit var adapter: BookReviewReplyAdapter
    /**
     * The threaded rows handed to the adapter, rebuilt from allReplyRawList by processReplies.
     */
    internal val replyList = mutableListOf<BookReplyItem>()
    /**
     * Raw visible replies from every loaded page, in arrival order. Local reaction and reply
     * updates rebuild the threads over this whole list.
     */
    internal val allReplyRawList = mutableListOf<BookReplyItem>()
    internal var isLoading = false
    internal var currentReview: BookReviewItem? = null
    private var selectedReplyTarget: BookReplyItem? = null

    /**
     * Maps a postid to its row index in replyList plus one. It is rebuilt together with the
     * reference maps.
     */
    private val postIdToAdapterPosition = HashMap<Long, Int>()
    /**
     * Floor number (1-based rank by ascending postid) and lowercased poster name, each mapped to a
     * postid, for resolving references inside reply text.
     */
    private val referenceFloorToPostId = HashMap<Int, Long>()
    private val referencePosterToPostId = HashMap<String, Long>()

    /**
     * Lazy, so topicId is read only after onCreate has set it from the intent; built eagerly, it
     * would hold 0. Deletion closes the screen, and any other change resets paging and forces both
     * loads.
     */
    private val topicManagement by lazy {
        TopicManagementUi(this, "book_review", topicId) { deleted ->
            if (deleted) {
                finish()
            } else {
                currentPage = 1
                totalPages = 1
                loadReviewDetail(forceRefresh = true)
                loadReplies(forceRefresh = true)
            }
        }
    }

    private val replySubmitGuard = SubmitThrottle.Guard()
    private val reactionThrottle = ReactionThrottle()

    /**
     * Lazy for the same reason as topicManagement. After a reply change it clears the reply target
     * and hint, then reloads from page 1.
     */
    private val replyManagement by lazy {
        ReplyManagementUi(this, "book_reply", topicId) {
            selectedReplyTarget = null
            updateReplyHint()
            currentPage = 1
            totalPages = 1
            loadReviewDetail(forceRefresh = true)
            loadReplies(forceRefresh = true)
        }
    }

    /**
     * Registered in a property initializer, so it exists before the activity starts. A successful
     * edit reloads both parts and passes RESULT_OK on to the caller of this screen.
     */
    private val editLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            currentPage = 1
            totalPages = 1
            loadReviewDetail(forceRefresh = true)
            loadReplies(forceRefresh = true)
            setResult(RESULT_OK)
        }
    }

    private lateinit var replyComposer: View
    private lateinit var replyInput: TextInputEditText
    private lateinit var submitReplyButton: MaterialButton
    private lateinit var replyDrawerController: ReplyComposerDrawerController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyOpaqueSystemBars(
            statusBarColor = ContextCompat.getColor(this, R.color.review_surface),
            lightStatusBar = !ThemeUtils.isEffectiveDarkMode(this),
        )
        // The token check comes before setContentView. A finish here returns before any lateinit
        // view is assigned.
        if (!TokenUtils.checkTokenAndPrompt(this)) {
            finish()
            return
        }
        setContentView(R.layout.activity_book_review_detail)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Drawing edge to edge means insets are applied by replyDrawerController.bindWindowInsets,
        // not by the window.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        articleId = intent.getIntExtra("articleId", 0)
        topicId = intent.getLongExtra("topicId", 0L)
        notifyId = intent.getLongExtra("notifyId", 0L)
        // A negative id is treated as "no target", the same as a missing extra.
        targetReplyId = intent.getLongExtra("targetReplyId", 0L).takeIf { it >= 0 } ?: 0L
        if (articleId == 0 || topicId == 0L) {
            ToastUtils.showToast(this, "参数错误")
            finish()
            return
        }
        // Runs before the views are built and does not wait for the result.
        markInteractionNotificationsRead()

        initViews()
        setupRecyclerView()
        setupListeners()
        // When opened from a notification or for a specific reply, the cache is skipped so the
        // newest replies are searched.
        val forceRefreshForTarget = notifyId > 0L || targetReplyId > 0L
        loadReviewDetail(forceRefresh = forceRefreshForTarget)
        loadReplies(forceRefresh = forceRefreshForTarget)
    }

    override fun onPause() {
        super.onPause()
        clearVersionCheck()
    }

    /**
     * The token may have been cleared while this screen was in the background, so it closes
     * instead of showing content it can no longer act on.
     */
    override fun onResume() {
        super.onResume()
        if (!TokenUtils.hasToken(this)) {
            finish()
            return
        }
        setupVersionCheck()
        // Guarded so nothing is rebound when onCreate stopped before the adapter or toolbar was
        // created.
        if (::adapter.isInitialized) {
            adapter.notifyDataSetChanged()
        }
        if (::toolbar.isInitialized) {
            updateEditMenu()
        }
        // Clears the notification that opened this screen and any other notifications for this
        // topic.
        SystemNotificationHelper.cancel(this, notifyId)
        SystemNotificationHelper.cancelTopicNotifications(this, topicId, pinned = false)
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        recyclerView = findViewById(R.id.recyclerView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        progressBar = findViewById(R.id.progressBar)
        replyComposer = findViewById(R.id.replyComposer)
        replyInput = findViewById(R.id.etReplyContent)
        submitReplyButton = findViewById(R.id.btnSubmitReply)
        // The drawer's visibility callback recomputes the list's bottom padding, so the last rows
        // stay above the composer.
        replyDrawerController = ReplyComposerDrawerController(
            root = replyComposer,
            editor = replyInput,
            hideKeyboard = { hideKeyboard() },
            onDrawerVisibilityChanged = { updateRecyclerBottomPadding() }
        ).also { it.bind() }
        replyDrawerController.bindWindowInsets(findViewById(R.id.reviewDetailRoot))

        toolbar.setNavigationOnClickListener { finish() }
        toolbar.inflateMenu(R.menu.menu_content_edit)
        // The custom action view swallows clicks, so it gets its own listener. Both paths end in
        // showReviewActions, which uses the action view as the popup anchor and falls back to the
        // toolbar.
        toolbar.menu.findItem(R.id.actionMore)?.actionView?.apply {
            contentDescription = "书评操作"
            findViewById<ImageView>(R.id.toolbarMoreIcon)?.setColorFilter(
                ContextCompat.getColor(this@BookReviewDetailActivity, R.color.review_ink)
            )
            setOnClickListener { showReviewActions(it) }
        }
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.actionMore) {
                showReviewActions(item.actionView ?: toolbar)
                true
            } else {
                false
            }
        }
    }

    private fun setupRecyclerView() {
        // Like is reaction type 1 and dislike is type 2, for both the review and single replies.
        // Reply rows show the actions control only when the user may edit or delete that reply.
        adapter = BookReviewReplyAdapter(
            canShowReplyActions = { reply -> canEditReply(reply) || canDeleteReply(reply) },
            onReviewLikeClick = { submitReviewReaction(1) },
            onReviewDislikeClick = { submitReviewReaction(2) },
            onReplyClick = { reply -> selectReplyTarget(reply) },
            onUserClick = { userId, fallbackName, fallbackAvatarId, fallbackAvatarUrl ->
                openUserDetail(userId, fallbackName, fallbackAvatarId, fallbackAvatarUrl)
            },
            onReplyLikeClick = { reply -> submitReplyReaction(reply, 1) },
            onReplyDislikeClick = { reply -> submitReplyReaction(reply, 2) },
            onReferenceClick = { postId -> jumpToReply(postId) },
            onReplyActions = { reply, anchor ->
                replyManagement.show(
                    anchor = anchor,
                    id = reply.postid,
                    editable = canEditReply(reply),
                    manageable = canDeleteReply(reply)
                ) {
                    // Eligibility is checked again at click time, since lock state or time limits
                    // may have changed since the menu opened.
                    if (canEditReply(reply)) {
                        editLauncher.launch(ContentEditActivity.createIntent(this, "book_reply", reply.postid))
                    } else {
                        ToastUtils.showToast(this, "只能编辑本人发布后24小时内、未锁定的内容")
                    }
                }
            }
        )

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true)
        // With no item animator, full setData refreshes redraw at once instead of cross-fading
        // every row.
        recyclerView.itemAnimator = null
        recyclerView.setItemViewCacheSize(10)
        // View types 1 and 2 get larger pools and are pre-created, so the first scroll does not
        // inflate rows.
        recyclerView.recycledViewPool.setMaxRecycledViews(1, 20)
        recyclerView.recycledViewPool.setMaxRecycledViews(2, 20)
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        recyclerView.pauseImageLoadsWhileScrolling()
        replyDrawerController.attachRecyclerDismissGuard(recyclerView)
        recyclerView.prewarmRecycledPool(1, count = 8)
        recyclerView.prewarmRecycledPool(2, count = 4)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Prefetch starts within three rows of the end. For example, with 25 items and
                // last visible position 22, 22 >= 22 loads the next page, but only when no load is
                // running and currentPage < totalPages.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                if (!isLoading && currentPage < totalPages && lastVisibleItem >= totalItemCount - 3) {
                    loadMoreData()
                }
            }
        })
    }

    private fun setupListeners() {
        // A manual refresh drops both this topic's cache and the review lists for the article, so
        // other screens also refetch.
        swipeRefresh.setOnRefreshListener {
            CommunityFeedCacheStore.invalidateBookReviewTopic(topicId)
            CommunityFeedCacheStore.invalidateBookReviewLists(articleId)
            currentPage = 1
            totalPages = 1
            loadReviewDetail(forceRefresh = true)
            loadReplies(forceRefresh = true)
        }

        submitReplyButton.setOnClickListener { submitComposerReply() }
        // Returns false so the touch still reaches the editor and places the cursor. The drawer is
        // prepared on ACTION_DOWN, before the keyboard opens.
        replyInput.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN && !isReviewLocked) {
                replyDrawerController.prepareForKeyboardInput()
            }
            false
        }
        replyInput.setOnClickListener {
            if (isReviewLocked) {
                ToastUtils.showToast(this, "该书评已锁定，无法回复")
                return@setOnClickListener
            }
            replyDrawerController.prepareForKeyboardInput()
        }
        // The keyboard's send action submits the reply just like the button. Other editor actions
        // are left to the default handling.
        replyInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) { submitComposerReply(); true } else false
        }
    }

    /**
     * Without forceRefresh, a cached detail is applied at once and the function returns without
     * any network call. Otherwise the fetch runs on IO and the result is applied on the main
     * thread.
     */
    private fun loadReviewDetail(forceRefresh: Boolean = false) {
        if (!forceRefresh) {
            CommunityFeedCacheStore.getBookReviewDetail(topicId)?.let { detail ->
                currentReview = detail
                toolbar.title = ""
                adapter.setReview(detail)
                updateReviewLockState(detail.islock == 1)
                markDetailReady()
                return
            }
        }
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = apiService.getBookReviewDetail(topicId)
                withContext(Dispatchers.Main) {
                    applyDetailResponse(response)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    ToastUtils.showToast(this@BookReviewDetailActivity, e.message ?: "")
                }
            }
        }
    }

    private fun loadReplies(forceRefresh: Boolean = false) {
        // A load that starts while another is in flight is dropped silently; nothing is queued.
        // Only a forced page-1 reload cancels the load in flight and replaces it.
        if (isLoading) {
            if (!forceRefresh || currentPage != 1) return
            repliesJob?.cancel()
            adapter.setLoadingMore(false)
        }
        // The page is captured now, so the response is applied to the page that was requested even
        // if currentPage changes meanwhile.
        val requestPage = currentPage
        targetReplySearchPaused = false
        // Only page 1 is ever served from the cache. It replaces both lists and totalPages, never
        // sets isLoading, and marks the replies ready at once.
        if (requestPage == 1 && !forceRefresh) {
            CommunityFeedCacheStore.getBookReviewReplies(topicId, page = 1)?.let { repliesPage ->
                totalPages = repliesPage.totalPages.coerceAtLeast(1)
                allReplyRawList.clear()
                replyList.clear()
                allReplyRawList.addAll(repliesPage.items.visibleReplyItems())
                val processed = processReplies(allReplyRawList)
                replyList.addAll(processed)
                updateReferenceIndexes(allReplyRawList, processed)
                adapter.setData(replyList)
                markRepliesReady()
                return
            }
        }
        isLoading = true
        if (requestPage > 1) adapter.setLoadingMore(true)
        // During a swipe refresh the old reference maps stay in place, so references in the
        // visible list keep working until the new page arrives.
        if (requestPage == 1 && !swipeRefresh.isRefreshing) {
            postIdToAdapterPosition.clear()
            referenceFloorToPostId.clear()
            referencePosterToPostId.clear()
            adapter.setReferenceIndex(emptyMap(), emptyMap())
        }

        repliesJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = apiService.getBookReviewReplies(topicId, requestPage, pageSize)
                // Any page above 1 counts as loading more, which also decides whether a failure
                // pauses the target search.
                withContext(Dispatchers.Main) { applyReplyPage(response, requestPage, requestPage > 1) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { applyReplyPageError(e, requestPage, requestPage > 1) }
            }
        }
    }

    /**
     * Ready is marked even when the response is rejected, so a failed detail load still lets the
     * content show once the replies arrive.
     */
    private fun applyDetailResponse(response: Response<BookReviewDetailResponse>) {
        if (response.isSuccessful && response.body()?.code == 200) {
            response.body()?.data?.let { detail ->
                currentReview = detail
                toolbar.title = ""
                adapter.setReview(detail)
                updateReviewLockState(detail.islock == 1)
            }
        } else {
            ToastUtils.showToast(this@BookReviewDetailActivity, response.body()?.message ?: "获取书评详情失败")
        }
        markDetailReady()
    }

    private fun applyReplyPage(
        response: Response<BookReviewRepliesResponse>,
        requestPage: Int,
        loadingMorePage: Boolean,
    ) {
        // isLoading is cleared before markRepliesReady. advanceToTargetReply, called through it,
        // refuses to page while a load is still marked running.
        isLoading = false
        adapter.setLoadingMore(false)
        if (response.isSuccessful && response.body()?.code == 200) {
            val repliesPage = response.body()?.data
            // A missing body or missing page count falls back to one page.
            totalPages = repliesPage?.pages?.coerceAtLeast(1) ?: 1
            val newReplies = repliesPage?.list?.visibleReplyItems().orEmpty()
            // The page is cached even when it is empty, so a later page-1 read sees the empty
            // state instead of missing data.
            CommunityFeedCacheStore.putBookReviewReplies(topicId, requestPage, newReplies, totalPages)
            if (requestPage == 1) {
                allReplyRawList.clear()
                replyList.clear()
            }
            if (newReplies.isNotEmpty()) {
                allReplyRawList.addAll(newReplies)
                // Threading here only covers the new page's items. Local reply and reaction
                // updates rebuild threads over all loaded raw replies.
                val newProcessedItems = processReplies(newReplies)
                if (requestPage == 1) {
                    replyList.addAll(newProcessedItems)
                    updateReferenceIndexes(allReplyRawList, replyList)
                    adapter.setData(replyList)
                } else {
                    replyList.addAll(newProcessedItems)
                    updateReferenceIndexes(allReplyRawList, replyList)
                    adapter.setData(replyList)
                }
            } else if (requestPage == 1) {
                updateReferenceIndexes(allReplyRawList, replyList)
                adapter.setData(replyList)
            }
            updateRecyclerBottomPadding()
        } else {
            // A rejected later page rolls back currentPage, so the next scroll requests it again.
            if (requestPage > 1) currentPage--
            if (loadingMorePage) pauseTargetReplySearch(requestPage)
        }
        markRepliesReady()
    }

    /**
     * Mirrors the rejected-response branch of applyReplyPage and adds a toast. Replies are marked
     * ready either way, so the loading UI never stays stuck.
     */
    private fun applyReplyPageError(
        e: Exception,
        requestPage: Int,
        loadingMorePage: Boolean,
    ) {
        isLoading = false
        adapter.setLoadingMore(false)
        if (requestPage > 1) currentPage--
        if (loadingMorePage) pauseTargetReplySearch(requestPage)
        // A host-resolution failure gets a fixed network-failure message. Other errors show their
        // own message, or an empty toast when there is none.
        val errorMsg = if (e.message?.contains("Unable to resolve host") == true) "网络连接失败" else e.message ?: ""
        ToastUtils.showToast(this@BookReviewDetailActivity, errorMsg)
        markRepliesReady()
    }

    /**
     * Repeats the scroll listener's check, so a stale callback cannot push currentPage past
     * totalPages.
     */
    private fun loadMoreData() {
        if (!isLoading && currentPage < totalPages) {
            currentPage++
            loadReplies()
        }
    }

    /**
     * Only acts during a target search. It puts currentPage back on the last page that loaded, for
     * example requestPage 4 gives currentPage 3.
     */
    private fun pauseTargetReplySearch(requestPage: Int) {
        if (targetReplyId > 0L) {
            targetReplySearchPaused = true
            if (requestPage > 1) currentPage = requestPage - 1
        }
    }

    /**
     * Checks run in order: lock, login, then empty text. Empty text refocuses the input instead of
     * sending.
     */
    private fun submitComposerReply() {
        if (isReviewLocked) {
            ToastUtils.showToast(this, "该书评已锁定，无法回复")
            return
        }
        if (!TokenUtils.checkTokenAndPrompt(this)) return
        val content = replyInput.text?.toString()?.trim().orEmpty()
        if (content.isEmpty()) {
            ToastUtils.showToast(this, "请输入回复内容")
            focusReplyInput()
            return
        }
        // A second tap while a send is pending is dropped. finishSubmit always ends the guard.
        if (!replySubmitGuard.tryBegin()) return

        // The label is saved so finishSubmit can restore it after the temporary sending text.
        val originalSubmitText = submitReplyButton.text
        submitReplyButton.isEnabled = false
        replyInput.isEnabled = false
        submitReplyButton.text = "发送中"

        submitReply(
            parentReply = selectedReplyTarget,
            content = content,
            originalSubmitText = originalSubmitText,
        )
    }

    private fun submitReply(
        parentReply: BookReplyItem?,
        content: String,
        originalSubmitText: CharSequence,
    ) {
        // A null parent posts a top-level reply. Otherwise the selected reply's postid becomes the
        // parent.
        val replyPid: Long? = parentReply?.postid
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    apiService.addBookReviewReply(
                        topicId = topicId,
                        posttext = content,
                        replyPid = replyPid
                    )
                }
                handleSubmitResponse(response)
            } catch (e: Exception) {
                ToastUtils.showToast(this@BookReviewDetailActivity, "回复失败: ${e.message}")
            } finally {
                // Runs on success, failure and exception alike, re-enabling the composer and
                // releasing the submit guard.
                finishSubmit(originalSubmitText)
            }
        }
    }

    private fun handleSubmitResponse(
        response: Response<AddBookReviewReplyResponse>,
    ) {
        // An HTTP failure is reported without reading the body, and the draft text and reply
        // target are kept.
        if (!response.isSuccessful) {
            ToastUtils.showToast(this, "网络错误")
            return
        }
        val body = response.body()
        if (body != null && body.code == 200) {
            // Success clears the composer first. Applying the new reply comes after, so the reply
            // target is already reset by then.
            CommunityFeedCacheStore.markContentEdited()
            ToastUtils.showToast(this, "回复成功")
            resetComposerAfterSuccess()
            val createdReply = body.data?.reply
            // When the server echoes the new reply it is merged locally. Without it, both caches
            // are dropped and everything reloads from page 1.
            if (createdReply != null) applySubmittedReply(createdReply)
            else {
                CommunityFeedCacheStore.invalidateBookReviewTopic(topicId)
                CommunityFeedCacheStore.invalidateBookReviewLists(articleId)
                currentPage = 1
                totalPages = 1
                loadReviewDetail(forceRefresh = true)
                loadReplies(forceRefresh = true)
            }
        } else {
            val errorMsg = body?.message ?: "回复失败"
            ToastUtils.showToast(this, errorMsg)
        }
    }

    private fun finishSubmit(originalSubmitText: CharSequence) {
        replySubmitGuard.end()
        submitReplyButton.isEnabled = true
        replyInput.isEnabled = true
        submitReplyButton.text = originalSubmitText
    }

    private fun applySubmittedReply(reply: BookReplyItem) {
        // A reply the server marks as a topic row or hidden is not inserted. A forced reload takes
        // whatever the server now lists.
        val isVisibleReply = reply.istopic == 0 && reply.display == 0
        if (!isVisibleReply) {
            loadReplies(forceRefresh = true)
            return
        }
        // A postid that is already loaded is not added again and leaves the reply count unchanged.
        // Every loaded reply is then re-threaded.
        val replaced = allReplyRawList.any { it.postid == reply.postid }
        if (!replaced) allReplyRawList.add(reply)
        val processed = processReplies(allReplyRawList)
        replyList.clear()
        replyList.addAll(processed)
        updateReferenceIndexes(allReplyRawList, replyList)
        adapter.setData(replyList)
        updateReviewAfterLocalReply(reply, countDelta = if (replaced) 0 else 1)
        revealReplyInList(reply.postid)
    }

    /**
     * Ignored until the review has loaded. The server returns the resulting reaction and counts,
     * which replace the local values instead of being computed on the device.
     */
    private fun submitReviewReaction(type: Int) {
        if (currentReview == null) return
        if (!TokenUtils.checkTokenAndPrompt(this)) return
        if (!reactionThrottle.tryAcquire(REACTION_KEY_REVIEW)) return
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { apiService.likeBookReview(topicId, type) }
                val body = response.body()
                val data = body?.data
                if (response.isSuccessful && body?.code == 200 && data != null) {
                    applyReviewReactionState(data.myReaction, data.likeNum, data.badNum)
                } else {
                    ToastUtils.showToast(this@BookReviewDetailActivity, body?.message ?: "操作失败")
                }
            } catch (e: Exception) {
                ToastUtils.showToast(this@BookReviewDetailActivity, "操作失败: ${e.message}")
            } finally {
                reactionThrottle.release(REACTION_KEY_REVIEW)
            }
        }
    }

    /**
     * Each reply is throttled on its own key, so reacting to one reply does not block another.
     */
    private fun submitReplyReaction(reply: BookReplyItem, type: Int) {
        if (!TokenUtils.checkTokenAndPrompt(this)) return
        val reactionKey = REACTION_KEY_REPLY_PREFIX + reply.postid
        if (!reactionThrottle.tryAcquire(reactionKey)) return
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { apiService.likeBookReviewReply(reply.postid, type) }
                val body = response.body()
                val data = body?.data
                if (response.isSuccessful && body?.code == 200 && data != null) {
                    applyReplyReactionState(reply.postid, data.myReaction, data.likeNum, data.badNum)
                } else {
                    ToastUtils.showToast(this@BookReviewDetailActivity, body?.message ?: "操作失败")
                }
            } catch (e: Exception) {
                ToastUtils.showToast(this@BookReviewDetailActivity, "操作失败: ${e.message}")
            } finally {
                reactionThrottle.release(reactionKey)
            }
        }
    }

    /**
     * Does nothing when no review is loaded. Otherwise it writes the new counts to the detail
     * cache and drops the article's review lists, whose counts are now stale.
     */
    private fun applyReviewReactionState(myReaction: Int, likeNum: Int, badNum: Int) {
        val updatedReview = currentReview?.copy(
            likeNum = likeNum,
            badNum = badNum,
            myReaction = myReaction
        ) ?: return
        currentReview = updatedReview
        adapter.setReview(updatedReview)
        CommunityFeedCacheStore.putBookReviewDetail(topicId, updatedReview)
        CommunityFeedCacheStore.invalidateBookReviewLists(articleId)
    }

    /**
     * A reply that is no longer loaded, for example after a refresh, is ignored. Otherwise the raw
     * item is replaced and all threads are rebuilt.
     */
    private fun applyReplyReactionState(postId: Long, myReaction: Int, likeNum: Int, badNum: Int) {
        val rawIndex = allReplyRawList.indexOfFirst { it.postid == postId }
        if (rawIndex < 0) return
        allReplyRawList[rawIndex] = allReplyRawList[rawIndex].copy(
            likeNum = likeNum,
            badNum = badNum,
            myReaction = myReaction
        )
        val processed = processReplies(allReplyRawList)
        replyList.clear()
        replyList.addAll(processed)
        updateReferenceIndexes(allReplyRawList, replyList)
        adapter.setData(replyList)
        // The page-1 cache is rewritten from loaded replies, taking the first pageSize (20) by
        // ascending postid, in line with the floor numbering.
        CommunityFeedCacheStore.putBookReviewReplies(
            topicId,
            page = 1,
            items = allReplyRawList.visibleReplyItems().distinctBy { it.postid }.sortedBy { it.postid }.take(pageSize),
            totalPages = totalPages
        )
    }

    /**
     * Used for in-text references. Only replies already loaded can be reached, and nothing else is
     * fetched for them.
     */
    private fun jumpToReply(postId: Long) {
        val position = adapter.revealReply(postId)
        if (position == null) {
            ToastUtils.showToast(this, "该回复暂未加载，请先刷新更多回复")
            return
        }
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        // Offset from the top by 72dp, so the reply does not sit right under the toolbar.
        layoutManager.scrollToPositionWithOffset(position, dp(72))
    }

    // Keeps loading further pages until the target reply from the intent is found.
    private fun advanceToTargetReply() {
        val targetPostId = targetReplyId
        // Called after every detail or reply completion, so each finished page triggers the next
        // until the target is found. Paused or running loads stop the chain.
        if (targetPostId <= 0L || !contentRevealed || isLoading || targetReplySearchPaused) return
        val position = adapter.revealReply(targetPostId)
        if (position == null) {
            if (currentPage < totalPages) {
                currentPage++
                loadReplies(forceRefresh = true)
            } else {
                // Once every page has been tried, the search ends and the user is told the reply
                // cannot be shown.
                targetReplyId = 0L
                intent.removeExtra("targetReplyId")
                ToastUtils.showToast(this, "该回复已删除或无法查看")
            }
            return
        }
        targetReplyId = 0L
        // The extra is removed so a recreated activity, which gets the same intent, does not
        // search again.
        intent.removeExtra("targetReplyId")
        // Posted so the scroll happens after the adapter has laid out the revealed row.
        recyclerView.post {
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
            layoutManager?.scrollToPositionWithOffset(position, dp(72))
        }
    }

    private fun markDetailReady() {
        detailReady = true
        revealContentIfReady()
    }

    private fun markRepliesReady() {
        repliesReady = true
        // Ends the swipe-refresh spinner whether the load succeeded, failed or came from the
        // cache.
        swipeRefresh.isRefreshing = false
        revealContentIfReady()
    }

    /**
     * The progress bar swaps for the list only once, and later reloads leave it hidden.
     */
    private fun revealContentIfReady() {
        if (!contentRevealed && detailReady && repliesReady) {
            contentRevealed = true
            progressBar.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
        advanceToTargetReply()
    }

    private fun markInteractionNotificationsRead() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Failures are ignored. Read state is a side effect and never blocks the screen.
            runCatching { notificationApiService.markReadByTopic(topicId) }
        }
    }

    private fun openUserDetail(
        userId: Long,
        fallbackName: String?,
        fallbackAvatarId: Int?,
        fallbackAvatarUrl: String?,
    ) {
        // A user id of 0 or below cannot be opened, so only a toast is shown.
        if (userId <= 0L) {
            ToastUtils.showToast(this, "用户信息暂不可用")
            return
        }
        startActivity(UserDetailActivity.createIntent(this, userId, fallbackName, fallbackAvatarId, fallbackAvatarUrl))
    }

    private fun showReviewActions(anchor: View) {
        if (!TokenUtils.checkTokenAndPrompt(this)) return
        // Actions are label-to-callback pairs. Delete appears for an owner under
        // ContentDeletePolicy, edit appears only while canEditReview holds.
        val actions = buildList<Pair<String, () -> Unit>> {
            if (ContentDeletePolicy.canDelete(
                    TokenUtils.getLoggedInUid(this@BookReviewDetailActivity),
                    currentReview?.posterid
                )
            ) {
                add("删除" to { ownerDeletion.confirm("book_review", topicId) })
            }
            if (canEditReview()) add("编辑" to {
                if (canEditReview()) {
                    // Checked again at tap time, since the review may have changed after the popup
                    // opened.
                    editLauncher.launch(ContentEditActivity.createIntent(this@BookReviewDetailActivity, "book_review", topicId))
                } else {
                    ToastUtils.showToast(this@BookReviewDetailActivity, "只能编辑本人发布后24小时内、未锁定的内容")
                }
            })
        }
        if (currentReview?.canManage == true) {
            // Managers get the management menu. The edit callback is found by its label string, so
            // that label must match the one added above.
            topicManagement.show(anchor, actions.firstOrNull { it.first == "编辑" }?.second)
            return
        }
        ContentActionPopup.show(anchor, actions)
    }

    private fun resetComposerAfterSuccess() {
        selectedReplyTarget = null
        replyInput.setText("")
        updateReplyHint()
        dismissComposerInput()
    }

    private fun selectReplyTarget(reply: BookReplyItem) {
        if (isReviewLocked) {
            ToastUtils.showToast(this, "该书评已锁定，无法回复")
            return
        }
        selectedReplyTarget = reply
        updateReplyHint()
        focusReplyInput()
    }

    private fun updateReplyHint() {
        // A blank poster name falls back to the generic hint, just as when no target is set.
        val targetName = selectedReplyTarget?.poster?.takeIf { it.isNotBlank() }
        replyInput.hint = if (targetName != null) "回复$targetName" else "写下你的回复..."
    }

    private fun focusReplyInput() {
        replyDrawerController.prepareForKeyboardInput()
        replyInput.requestFocus()
        // Showing the keyboard is posted so it runs after the focus request takes effect.
        replyInput.post {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(replyInput, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(replyInput.windowToken, 0)
    }

    private fun dismissComposerInput() {
        replyInput.clearFocus()
        replyDrawerController.hide()
        hideKeyboard()
    }

    private fun updateRecyclerBottomPadding() {
        // Posted so the composer's height is measured after layout. Otherwise a stale or zero
        // height would be used.
        replyComposer.post { updateRecyclerBottomPaddingNow() }
    }

    private fun updateRecyclerBottomPaddingNow() {
        // Read before the padding changes, so a list that was at the bottom stays scrolled to its
        // last row afterwards.
        val wasAtBottom = recyclerView.canScrollVertically(1).not()
        val bottomPadding = if (isReviewLocked) {
            dp(12)
        } else if (replyComposer.visibility == View.VISIBLE) {
            // Composer height plus drawer overlay plus 12dp. For example, 150px + 0 + 36px at
            // density 3 gives 186px.
            replyComposer.height + replyDrawerController.overlayExtraHeight() + dp(12)
        } else {
            dp(12)
        }
        recyclerView.setPadding(
            recyclerView.paddingLeft,
            recyclerView.paddingTop,
            recyclerView.paddingRight,
            bottomPadding
        )
        if (wasAtBottom) {
            val lastPosition = (recyclerView.adapter?.itemCount ?: 0) - 1
            if (lastPosition >= 0) recyclerView.scrollToPosition(lastPosition)
        }
    }

    private fun dp(value: Int): Int {
        // Rounds to the nearest pixel. For example, 12dp at density 1.5 is 18 + 0.5 = 18.5, which
        // truncates to 18.
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }

    private fun List<BookReplyItem>.visibleReplyItems(): List<BookReplyItem> =
        filter { it.istopic == 0 && it.display == 0 }

    private fun pagesForCount(count: Int): Int {
        // Ceiling division with a floor of 1. For example, 41 replies with pageSize 20 gives (41 +
        // 19) / 20 = 3, and 0 gives 1.
        if (count <= 0) return 1
        return ((count + pageSize - 1) / pageSize).coerceAtLeast(1)
    }

    private fun updateEditMenu() {
        val menuItem = toolbar.menu.findItem(R.id.actionMore) ?: return
        // The more menu is shown when the review can be edited or deleted. Deletion here also
        // counts the manager flag.
        menuItem.isVisible = canEditReview() || ContentDeletePolicy.canDelete(
            TokenUtils.getLoggedInUid(this),
            currentReview?.posterid,
            currentReview?.canManage == true,
        )
    }

    private fun canEditReview(): Boolean {
        val review = currentReview ?: return false
        // Any non-zero islock counts as locked. With no review loaded, editing is refused.
        return ContentEditPolicy.canEdit(
            TokenUtils.getLoggedInUid(this),
            review.posterid,
            review.posttime,
            review.display,
            review.islock != 0,
        )
    }

    private fun canEditReply(reply: BookReplyItem): Boolean {
        // Needs a displayed review and a non-topic reply. The lock flag comes from the review, not
        // from the reply itself.
        return currentReview?.display == 0 &&
            reply.istopic == 0 &&
            ContentEditPolicy.canEdit(
            TokenUtils.getLoggedInUid(this),
            reply.posterid,
            reply.posttime,
            reply.display,
            currentReview?.islock != 0,
        )
    }

    private val ownerDeletion by lazy {
        ContentDeletionUi(this) { finish() }
    }

    internal fun updateReviewLockState(isLocked: Boolean) {
        // Rebinds every row because the reply controls depend on the lock state. Locking also
        // drops the draft, the reply target, the drawer and the keyboard.
        isReviewLocked = isLocked
        updateEditMenu()
        adapter.notifyDataSetChanged()
        adapter.setCanReply(!isLocked)
        replyComposer.visibility = if (isLocked) View.GONE else View.VISIBLE
        if (isLocked) {
            selectedReplyTarget = null
            replyInput.setText("")
            updateReplyHint()
            replyDrawerController.hide()
            hideKeyboard()
        }
        updateRecyclerBottomPadding()
    }

    private fun updateReviewAfterLocalReply(reply: BookReplyItem, countDelta: Int) {
        // The count never falls below the number of rows loaded. For example, 39 + 1 = 40 with 12
        // rows gives 40, and totalPages becomes 2.
        currentReview = currentReview?.copy(
            replies = ((currentReview?.replies ?: 0) + countDelta).coerceAtLeast(replyList.size),
            replytime = reply.posttime,
            replierid = reply.posterid,
            replier = reply.poster
        )
        currentReview?.let {
            adapter.setReview(it)
            CommunityFeedCacheStore.putBookReviewDetail(topicId, it)
            totalPages = pagesForCount(it.replies)
        } ?: run {
            // Without a review, the page count comes from the loaded visible replies instead.
            totalPages = pagesForCount(allReplyRawList.visibleReplyItems().distinctBy { it.postid }.size)
        }
        CommunityFeedCacheStore.invalidateBookReviewLists(articleId)
        CommunityFeedCacheStore.putBookReviewReplies(
            topicId = topicId,
            page = 1,
            items = allReplyRawList.visibleReplyItems().distinctBy { it.postid }.sortedBy { it.postid }.take(pageSize),
            totalPages = totalPages
        )
    }

    private fun canDeleteReply(reply: BookReplyItem): Boolean {
        // The topic row is never deletable here. Managers of the review may delete other users'
        // replies.
        return (reply.istopic == 0 && ContentDeletePolicy.canDelete(
            uid = TokenUtils.getLoggedInUid(this),
            author = reply.posterid,
            administrator = currentReview?.canManage == true,
        ))
    }

    internal fun processReplies(replies: List<BookReplyItem>): List<BookReplyItem> {
        return BookReplyThreads.build(replies)
    }

    private fun updateReferenceIndexes(
        rawReplies: List<BookReplyItem>,
        processedReplies: List<BookReplyItem>,
    ) {
        // Floors are 1-based ranks by ascending postid among visible, distinct replies. For
        // example, postids 305, 301 and 310 become floors 2, 1 and 3.
        referenceFloorToPostId.clear()
        referencePosterToPostId.clear()
        rawReplies
            .visibleReplyItems()
            .distinctBy { it.postid }
            .sortedBy { it.postid }
            .forEachIndexed { index, reply ->
                val floor = index + 1
                referenceFloorToPostId[floor] = reply.postid
                // The key is lowercased and trimmed. Because the loop runs in ascending postid
                // order, the last write wins: a poster with several replies maps to the highest
                // postid.
                val poster = reply.poster.lowercase(Locale.ROOT).trim()
                if (poster.isNotEmpty()) {
                    referencePosterToPostId[poster] = reply.postid
                }
            }
        // The adapter gets copies, so clearing these maps later does not change what it already
        // holds.
        adapter.setReferenceIndex(
            referenceFloorToPostId.toMap(),
            referencePosterToPostId.toMap()
        )
        postIdToAdapterPosition.clear()
        processedReplies.forEachIndexed { index, reply ->
            postIdToAdapterPosition[reply.postid] = index + 1
        }
    }

    private fun revealReplyInList(postId: Long) {
        // A reply the adapter cannot find is skipped silently. Otherwise the scroll is posted
        // until after layout, just as in advanceToTargetReply.
        val position = adapter.revealReply(postId) ?: return
        recyclerView.post {
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
            layoutManager?.scrollToPositionWithOffset(position, dp(72))
        }
    }
}
