/*
 * Shows one circle post with its paged replies and handles reactions, image replies, editing,
 * deletion and moderation. Topic detail and the first reply page come from CommunityFeedCacheStore
 * unless a refresh is forced. The list stays behind a progress bar until both loads have reported
 * through markDetailReady and markRepliesReady. Loaded reply pages build up in allReplyRawList,
 * and every change to it goes through refreshReplyRows, which rebuilds the threaded replyList and
 * the floor/poster reference index before handing a copy to the adapter. When opened with a target
 * reply, each finished page load re-enters advanceToTargetReply, which requests further pages
 * until the reply is found or the last page is reached.
 */
package com.melvidex.bilinovel.MainFragmentPager

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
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
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.TopicManagementUi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Response
import java.util.Locale

/**
 * 圈子帖子详情：帖子正文、回复分页、点赞/点踩、带图回复、复制、编辑、删除与管理。
 * 由 Intent extra "topicId"（Long）打开；通知另带 "notifyId" 与 "targetReplyId"。
 */
class CirclePostDetailActivity : AppCompatActivity() {

    /**
     * Reaction throttle keys: the post uses one fixed key and each reply its own prefixed key, so
     * a pending reaction blocks only repeats on the same item. MAX_IMAGES caps both the system
     * picker and the composer's image list.
     */
    companion object {
        private const val REACTION_KEY_TOPIC = "topic"
        private const val REACTION_KEY_REPLY_PREFIX = "reply:"
        private const val MAX_IMAGES = 9
    }

    internal val apiService: BookApiService = RetrofitClient.getInstance().create(BookApiService::class.java)
    private val notificationApiService by lazy { RetrofitClient.getService(NotificationApiService::class.java) }

    /**
     * Set from the intent in onCreate; a value of zero or below ends the activity there, so later
     * code works with a positive id.
     */
    internal var topicId: Long = 0L
    internal val pageSize = 20
    internal val selectedImageUris = mutableListOf<Uri>()

    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var replyComposer: View
    private lateinit var replyInput: TextInputEditText
    private lateinit var submitReplyButton: MaterialButton
    private lateinit var composerImagesRecycler: RecyclerView
    private lateinit var composerImageAdapter: CircleComposerImageAdapter
    private lateinit var replyDrawerController: ReplyComposerDrawerController
    private lateinit var adapter: CirclePostReplyAdapter

    private var notifyId: Long = 0L
    /**
     * Non-zero while a notification's target reply is still being searched for;
     * advanceToTargetReply resets it to 0 once the reply is shown or the last page proves it
     * absent.
     */
    private var targetReplyId: Long = 0L
    /**
     * currentPage is raised before a page request and lowered again when that request fails, so
     * the next scroll retries the same page.
     */
    private var currentPage = 1
    private var totalPages = 1
    private var isLoading = false
    /**
     * The list is revealed once, when both detailReady and repliesReady are true; none of these
     * flags is reset, so a later reload does not bring the progress bar back.
     */
    private var contentRevealed = false
    private var detailReady = false
    private var repliesReady = false
    /**
     * Set only when a page fails during a target search; the next loadReplies clears it.
     */
    private var targetReplySearchPaused = false
    /**
     * Kept so reloadAll can cancel an in-flight page request before resetting paging state.
     */
    private var repliesJob: Job? = null

    private var currentTopic: CircleFeedItem? = null
    /**
     * Every loaded visible reply in page arrival order, possibly with the same postid on two
     * pages; reactions and new replies modify this list, while replyList is only the threaded view
     * rebuilt from it.
     */
    private val allReplyRawList = mutableListOf<CircleReplyItem>()
    private val replyList = mutableListOf<CircleReplyItem>()
    /**
     * Passed as the parent of the next submitted reply; cleared after a successful send or when
     * that reply is deleted.
     */
    private var selectedReplyTarget: CircleReplyItem? = null

    /**
     * The guard blocks a second submit while one is in flight; the throttle allows one pending
     * reaction per key.
     */
    private val replySubmitGuard = SubmitThrottle.Guard()
    private val reactionThrottle = ReactionThrottle()

    /** 读取 topicId 时 onCreate 已赋值；删除后关闭页面，其它变更重新加载。 */
    private val topicManagement by lazy {
        TopicManagementUi(this, ContentEditActivity.CIRCLE_TOPIC, topicId) { deleted -> onTopicManagementChanged(deleted) }
    }

    /**
     * Its callback receives the postid of the deleted reply.
     */
    private val replyManagement by lazy {
        ReplyManagementUi(this, ContentEditActivity.CIRCLE_REPLY, topicId) { postId -> onReplyDeleted(postId) }
    }

    /**
     * After the owner confirms deletion, the cached topic and the cached circle lists are dropped
     * and the activity finishes with RESULT_OK.
     */
    private val ownerDeletion by lazy {
        ContentDeletionUi(this) {
            CommunityFeedCacheStore.invalidateCircleTopic(topicId)
            CommunityFeedCacheStore.invalidateCircleLists()
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * Shared by the topic and reply editors; any RESULT_OK drops the cached topic and lists,
     * reloads everything and passes RESULT_OK on to this activity's caller.
     */
    private val editLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            CommunityFeedCacheStore.invalidateCircleTopic(topicId)
            CommunityFeedCacheStore.invalidateCircleLists()
            reloadAll()
            setResult(RESULT_OK)
        }
    }

    /** 取消选择时返回空列表，忽略。 */
    private val pickImages = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(MAX_IMAGES)
    ) { uris ->
        if (uris.isNotEmpty()) onImagesPicked(uris)
    }

    /**
     * Order matters: the token check runs before any layout is set, topicId is validated before
     * the read-marking call and the lazy helpers use it, and views and the adapter must exist
     * before the first loads call applyTopic or setReplies.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!TokenUtils.checkTokenAndPrompt(this)) {
            finish()
            return
        }
        setContentView(R.layout.activity_circle_post_detail)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        topicId = intent.getLongExtra("topicId", 0L)
        notifyId = intent.getLongExtra("notifyId", 0L)
        // A negative target id is treated as no target.
        targetReplyId = intent.getLongExtra("targetReplyId", 0L).takeIf { it >= 0 } ?: 0L
        if (topicId <= 0L) {
            ToastUtils.showToast(this, "参数错误")
            finish()
            return
        }
        markInteractionNotificationsRead()

        initViews()
        setupRecyclerView()
        setupListeners()
        // Opening from a notification skips both caches, so a reply posted after the topic was
        // cached can still be found.
        val forceRefreshForTarget = notifyId > 0L || targetReplyId > 0L
        loadTopicDetail(forceRefresh = forceRefreshForTarget)
        loadReplies(forceRefresh = forceRefreshForTarget)
    }

    /**
     * Leaves if the token was lost while away; the isInitialized check avoids touching the adapter
     * before setupRecyclerView has created it.
     */
    override fun onResume() {
        super.onResume()
        if (!TokenUtils.hasToken(this)) {
            finish()
            return
        }
        if (::adapter.isInitialized) adapter.notifyDataSetChanged()
        // Clears this notification and the topic's notifications from the tray each time the page
        // comes to the front.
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
        composerImagesRecycler = findViewById(R.id.rvComposerImages)
        // Built before setupRecyclerView, which attaches the list to it; composer visibility
        // changes feed back into the list's bottom padding.
        replyDrawerController = ReplyComposerDrawerController(
            root = replyComposer,
            editor = replyInput,
            hideKeyboard = HideKeyboardAction(this),
            onDrawerVisibilityChanged = { onComposerVisibilityChanged() }
        ).also { it.bind() }
        replyDrawerController.bindWindowInsets(findViewById(R.id.circleDetailRoot))
        // 帖子回复支持图片：覆盖抽屉控制器默认的"暂不开放"处理。
        findViewById<View>(R.id.btnReplyToolImage).setOnClickListener { onImageToolClick() }

        // Removal passes the row index back to removeImageAt, which ignores indexes no longer in
        // range.
        composerImageAdapter = CircleComposerImageAdapter(
            onAddClick = { onAddImageClick() },
            onRemoveClick = { removeImageAt(it) }
        )
        composerImagesRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        composerImagesRecycler.adapter = composerImageAdapter
        composerImagesRecycler.itemAnimator = null
        composerImagesRecycler.visibility = View.GONE

        toolbar.setNavigationOnClickListener { finish() }
        toolbar.inflateMenu(R.menu.menu_circle_post_detail)
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.actionMore) {
                // When no view carries the menu item's id, the toolbar itself anchors the popup.
                showTopicActions(findViewById(R.id.actionMore) ?: toolbar)
                true
            } else {
                false
            }
        }
    }

    private fun setupRecyclerView() {
        // Like and dislike send type 1 or 2, matching myReaction's 1 = liked, 2 = disliked.
        adapter = CirclePostReplyAdapter(
            onReplyClick = { reply -> selectReplyTarget(reply) },
            onUserClick = { userId, name, avatarId, avatarUrl -> openUserDetail(userId, name, avatarId, avatarUrl) },
            onReferenceClick = { postId -> jumpToReply(postId) },
            onLikeClick = { submitTopicReaction(1) },
            onDislikeClick = { submitTopicReaction(2) },
            onReplyLikeClick = { reply -> submitReplyReaction(reply, 1) },
            onReplyDislikeClick = { reply -> submitReplyReaction(reply, 2) },
            onContentLongClick = { text -> copyText(text) },
            canShowReplyActions = { reply -> canOperateReply(reply) },
            onReplyActions = { reply, anchor -> showReplyMenu(reply, anchor) }
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        replyDrawerController.attachRecyclerDismissGuard(recyclerView)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                // Loads the next page once the last visible row is within three rows of the end;
                // with 25 rows the load starts when row 22 is visible. The page number is raised
                // here, before the request, and loadReplies lowers it again on failure.
                if (!isLoading && currentPage < totalPages &&
                    layoutManager.findLastVisibleItemPosition() >= layoutManager.itemCount - 3
                ) {
                    currentPage++
                    loadReplies()
                }
            }
        })
    }

    private fun setupListeners() {
        // Only the cached topic is dropped here; reloadAll forces network reads for both detail
        // and replies.
        swipeRefresh.setOnRefreshListener {
            CommunityFeedCacheStore.invalidateCircleTopic(topicId)
            reloadAll()
        }
        submitReplyButton.setOnClickListener { submitComposerReply() }
        // Returns false so the touch still reaches the text field for cursor placement and focus.
        replyInput.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) replyDrawerController.prepareForKeyboardInput()
            false
        }
        replyInput.setOnClickListener { replyDrawerController.prepareForKeyboardInput() }
        replyInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND) { submitComposerReply(); true } else false
        }
    }

    /**
     * The running page request is cancelled because a cancelled load rethrows before clearing
     * isLoading; the flag and loading-more row are reset here by hand, otherwise the following
     * loadReplies would return early. Page 1 is then fetched with the cache bypassed.
     */
    private fun reloadAll() {
        repliesJob?.cancel()
        isLoading = false
        adapter.setLoadingMore(false)
        currentPage = 1
        totalPages = 1
        loadTopicDetail(forceRefresh = true)
        loadReplies(forceRefresh = true)
    }

    // ---- loading ----

    private fun loadTopicDetail(forceRefresh: Boolean = false) {
        // A cached detail is applied at once and counts as ready; no network request follows it.
        if (!forceRefresh) {
            CommunityFeedCacheStore.getCircleDetail(topicId)?.let { detail ->
                applyTopic(detail)
                markDetailReady()
                return
            }
        }
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { loadTopicDetailResponse() }
                val body = response.body()
                val detail = body?.data
                // Success needs HTTP success, code 200 and non-null data; only then is the detail
                // cached.
                if (response.isSuccessful && body?.code == 200 && detail != null) {
                    applyTopic(detail)
                    CommunityFeedCacheStore.putCircleDetail(topicId, detail)
                } else {
                    ToastUtils.showToast(this@CirclePostDetailActivity, body?.message ?: "获取帖子详情失败")
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled load neither toasts nor marks the detail
                // ready.
                throw e
            } catch (e: Exception) {
                ToastUtils.showToast(this@CirclePostDetailActivity, e.message ?: "")
            }
            // Reached after both success and ordinary failure, so a failed detail load still lifts
            // the progress bar once replies are ready too.
            swipeRefresh.isRefreshing = false
            markDetailReady()
        }
    }

    private fun applyTopic(detail: CircleFeedItem) {
        currentTopic = detail
        toolbar.title = ""
        adapter.setTopic(detail)
    }

    private fun loadReplies(forceRefresh: Boolean = false) {
        // One page request at a time; scrolling, the target search and reloads all go through this
        // check.
        if (isLoading) return
        // Captured now so later changes to currentPage do not affect where this response is
        // stored.
        val requestPage = currentPage
        // Any new load resumes a target search that a failed page had paused.
        targetReplySearchPaused = false
        // Only page 1 is ever read from the cache; it replaces the whole raw list and sets
        // totalPages to at least 1.
        if (requestPage == 1 && !forceRefresh) {
            CommunityFeedCacheStore.getCircleReplies(topicId, page = 1)?.let { cached ->
                totalPages = cached.totalPages.coerceAtLeast(1)
                allReplyRawList.clear()
                allReplyRawList.addAll(cached.items)
                refreshReplyRows()
                markRepliesReady()
                return
            }
        }
        isLoading = true
        // The loading-more row is shown only for pages after the first.
        if (requestPage > 1) adapter.setLoadingMore(true)
        repliesJob = lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { loadRepliesResponse(requestPage) }
                applyReplyPage(response, requestPage)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                isLoading = false
                adapter.setLoadingMore(false)
                // On failure a later page rolls currentPage back so the next scroll retries it;
                // page 1 needs no rollback.
                if (requestPage > 1) currentPage--
                pauseTargetReplySearch(requestPage)
                // Host-resolution failures get a generic network message; other errors show their
                // own message.
                val errorMsg = if (e.message?.contains("Unable to resolve host") == true) "网络连接失败" else e.message ?: ""
                ToastUtils.showToast(this@CirclePostDetailActivity, errorMsg)
                markRepliesReady()
            }
            swipeRefresh.isRefreshing = false
        }
    }

    /**
     * Runs on the main thread after the IO call. Missing data or pages below 1 leave totalPages at
     * 1. Each successful page is cached under its own number after the visibility filter; page 1
     * replaces the raw list and later pages are appended. Every outcome ends in markRepliesReady,
     * which drives the reveal and the next target search step.
     */
    private fun applyReplyPage(response: Response<BaseResponse<CircleRepliesData>>, requestPage: Int) {
        isLoading = false
        adapter.setLoadingMore(false)
        val body = response.body()
        if (response.isSuccessful && body?.code == 200) {
            val page = body.data
            totalPages = page?.pages?.coerceAtLeast(1) ?: 1
            val newReplies = page?.list.orEmpty().visibleReplyItems()
            CommunityFeedCacheStore.putCircleReplies(topicId, requestPage, newReplies, totalPages)
            if (requestPage == 1) allReplyRawList.clear()
            allReplyRawList.addAll(newReplies)
            refreshReplyRows()
        } else {
            if (requestPage > 1) currentPage--
            ToastUtils.showToast(this, body?.message ?: "获取回复失败")
            pauseTargetReplySearch(requestPage)
        }
        markRepliesReady()
    }

    /**
     * Single path for list updates: rebuilds the tree from the raw list, recomputes the reference
     * index from the same data, then hands the adapter a copy so later edits of replyList do not
     * reach it. Padding is refreshed because a changed row count affects whether the list sits at
     * its bottom.
     */
    private fun refreshReplyRows() {
        val processed = processReplies(allReplyRawList)
        replyList.clear()
        replyList.addAll(processed)
        updateReferenceIndexes()
        adapter.setReplies(replyList.toList())
        refreshRecyclerPadding()
    }

    /** 只在寻找目标回复时才暂停自动翻页，并回退到请求前的页码。 */
    private fun pauseTargetReplySearch(requestPage: Int) {
        // Pausing stops advanceToTargetReply from requesting the failed page again at once; a
        // failed page 4 leaves currentPage at 3.
        if (targetReplyId > 0L && requestPage > 1) {
            targetReplySearchPaused = true
            currentPage = requestPage - 1
        }
    }

    private fun markDetailReady() {
        detailReady = true
        revealContentIfReady()
    }

    private fun markRepliesReady() {
        repliesReady = true
        revealContentIfReady()
    }

    /**
     * Called after every detail or reply load, even once revealed, so each finished page also lets
     * the target search take its next step.
     */
    private fun revealContentIfReady() {
        if (!contentRevealed && detailReady && repliesReady) {
            contentRevealed = true
            progressBar.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
        advanceToTargetReply()
    }

    /** 逐页加载，直到找到通知指向的回复或到达末页。 */
    private fun advanceToTargetReply() {
        val targetPostId = targetReplyId
        // Waits while hidden, while a page loads or after a failed page; the next load completion
        // calls back here.
        if (targetPostId <= 0L || !contentRevealed || isLoading || targetReplySearchPaused) return
        // revealReply gives the adapter position of the reply, or null when it is not among the
        // loaded rows.
        val position = adapter.revealReply(targetPostId)
        if (position == null) {
            // Not found yet: the next page is fetched bypassing the cache, and its completion
            // re-enters this method through markRepliesReady, so pages are walked one at a time.
            // With the target on page 3 of 5, pages 2 and 3 load and then the search stops.
            if (currentPage < totalPages) {
                currentPage++
                loadReplies(forceRefresh = true)
            } else {
                // At the last page the target is dropped and removed from the intent so the search
                // does not start again.
                targetReplyId = 0L
                intent.removeExtra("targetReplyId")
                ToastUtils.showToast(this, "该回复已删除或无法查看")
            }
            return
        }
        targetReplyId = 0L
        intent.removeExtra("targetReplyId")
        scrollToReply(position)
    }

    /**
     * Used for reference taps; unlike the target search, it never loads further pages.
     */
    private fun jumpToReply(postId: Long) {
        val position = adapter.revealReply(postId)
        if (position == null) {
            ToastUtils.showToast(this, "该回复暂未加载，请先加载更多回复")
            return
        }
        scrollToReply(position)
    }

    private fun scrollToReply(position: Int) {
        // Posted so the scroll runs after the adapter's pending update; the offset leaves the row
        // 72 dp below the list's top.
        recyclerView.post {
            (recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(position, dp(72))
        }
    }

    private fun markInteractionNotificationsRead() {
        // runCatching discards any failure, and nothing on screen waits for this call.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { notificationApiService.markReadByTopic(topicId) }
        }
    }

    // ---- replies tree ----

    private fun List<CircleReplyItem>.visibleReplyItems(): List<CircleReplyItem> =
        filter { it.istopic == 0 && it.display == 0 }

    /**
     * 按 replypid 组树：根回复按时间排列，其后依次跟随其全部后代（深度优先、同级按时间）。
     * 父回复不在已加载列表中的回复作为根。
     */
    private fun processReplies(replies: List<CircleReplyItem>): List<CircleReplyItem> {
        // Duplicates from overlapping pages collapse to the first copy of each postid.
        val unique = replies.visibleReplyItems().distinctBy { it.postid }
        val byId = unique.associateBy { it.postid }
        // A reply counts as a child only when its parent is loaded, so a reply whose parent sits
        // on an unloaded page is still listed, as a root.
        val children = unique.filter { it.replypid != 0L && byId.containsKey(it.replypid) }
            .groupBy { it.replypid }
        val roots = unique.filter { it.replypid == 0L || !byId.containsKey(it.replypid) }
            .sortedWith(ReplyPostTimeComparator<CircleReplyItem>())
        val result = mutableListOf<CircleReplyItem>()
        // Depth-first: each child is followed by its whole subtree before its next sibling.
        // replyToPoster is set only from depth 2: root A, its child B at depth 1 with no label,
        // and B's child C at depth 2 labelled with B's poster.
        fun appendChildren(parent: CircleReplyItem, depth: Int) {
            children[parent.postid].orEmpty().sortedWith(ReplyPostTimeComparator<CircleReplyItem>()).forEach { child ->
                result.add(child.copy(depth = depth, replyToPoster = if (depth > 1) parent.poster else null))
                appendChildren(child, depth + 1)
            }
        }
        roots.forEach { root ->
            result.add(root.copy(depth = 0, replyToPoster = null))
            appendChildren(root, 1)
        }
        return result
    }

    /** 楼层按 postid 升序计数（1 起）；同名发帖人映射到其最新回复。 */
    private fun updateReferenceIndexes() {
        // Loaded postids 30, 12 and 45 give floors 1 = 12, 2 = 30, 3 = 45. Poster keys are
        // lowercased with Locale.ROOT and trimmed; entries are visited by rising postid, so the
        // highest postid wins for a repeated name, and blank names get no entry.
        val floorToPostId = HashMap<Int, Long>()
        val posterToPostId = HashMap<String, Long>()
        allReplyRawList.visibleReplyItems().distinctBy { it.postid }.sortedBy { it.postid }
            .forEachIndexed { index, reply ->
                floorToPostId[index + 1] = reply.postid
                val poster = reply.poster.lowercase(Locale.ROOT).trim()
                if (poster.isNotEmpty()) posterToPostId[poster] = reply.postid
            }
        adapter.setReferenceIndex(floorToPostId, posterToPostId)
    }

    /**
     * Ceiling division with a floor of 1: 41 replies at 20 per page give (41 + 19) / 20 = 3 pages;
     * 0 or a negative count gives 1.
     */
    private fun pagesForCount(count: Int): Int =
        if (count <= 0) 1 else ((count + pageSize - 1) / pageSize).coerceAtLeast(1)

    // ---- reactions ----

    private fun submitTopicReaction(type: Int) {
        // Needs a loaded topic, a valid token and a free throttle slot; the release in finally
        // frees the slot after success, error or a failed response.
        if (currentTopic == null) return
        if (!TokenUtils.checkTokenAndPrompt(this)) return
        if (!reactionThrottle.tryAcquire(REACTION_KEY_TOPIC)) return
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { submitPostReactionResponse(type) }
                val body = response.body()
                val data = body?.data
                if (response.isSuccessful && body?.code == 200 && data != null) {
                    // Only the three reaction fields come from the response; the rest of the topic
                    // stays as loaded.
                    val updated = currentTopic?.copy(likeNum = data.likeNum, badNum = data.badNum, myReaction = data.myReaction)
                    if (updated != null) {
                        applyTopic(updated)
                        CommunityFeedCacheStore.putCircleDetail(topicId, updated)
                        CommunityFeedCacheStore.invalidateCircleLists()
                    }
                } else {
                    ToastUtils.showToast(this@CirclePostDetailActivity, body?.message ?: "操作失败")
                }
            } catch (e: Exception) {
                ToastUtils.showToast(this@CirclePostDetailActivity, "操作失败: ${e.message}")
            } finally {
                reactionThrottle.release(REACTION_KEY_TOPIC)
            }
        }
    }

    private fun submitReplyReaction(reply: CircleReplyItem, type: Int) {
        if (!TokenUtils.checkTokenAndPrompt(this)) return
        // Keyed per postid, so reactions on different replies can run together while a repeat on
        // the same reply is ignored until the first finishes.
        val reactionKey = REACTION_KEY_REPLY_PREFIX + reply.postid
        if (!reactionThrottle.tryAcquire(reactionKey)) return
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { submitReplyReactionResponse(reply, type) }
                val body = response.body()
                val data = body?.data
                if (response.isSuccessful && body?.code == 200 && data != null) {
                    // The raw list is updated, not replyList, because refreshReplyRows rebuilds
                    // replyList from it; if a reload has removed the reply meanwhile, the result
                    // is dropped.
                    val index = allReplyRawList.indexOfFirst { it.postid == reply.postid }
                    if (index >= 0) {
                        allReplyRawList[index] = allReplyRawList[index].copy(
                            likeNum = data.likeNum, badNum = data.badNum, myReaction = data.myReaction
                        )
                        refreshReplyRows()
                        // Keeps the cached first page's counts in line with the reaction.
                        cacheFirstReplyPage()
                    }
                } else {
                    ToastUtils.showToast(this@CirclePostDetailActivity, body?.message ?: "操作失败")
                }
            } catch (e: Exception) {
                ToastUtils.showToast(this@CirclePostDetailActivity, "操作失败: ${e.message}")
            } finally {
                reactionThrottle.release(reactionKey)
            }
        }
    }

    /**
     * Rewrites the page-1 cache from memory with the lowest pageSize postids after the visibility
     * filter and deduplication, plus the current totalPages; 35 loaded replies store the 20
     * smallest postids.
     */
    private fun cacheFirstReplyPage() {
        CommunityFeedCacheStore.putCircleReplies(
            topicId, page = 1,
            items = allReplyRawList.visibleReplyItems().distinctBy { it.postid }.sortedBy { it.postid }.take(pageSize),
            totalPages = totalPages
        )
    }

    // ---- composer ----

    private fun selectReplyTarget(reply: CircleReplyItem) {
        selectedReplyTarget = reply
        updateReplyHint()
        focusReplyInput()
    }

    private fun updateReplyHint() {
        // A blank poster falls back to the default hint.
        val targetName = selectedReplyTarget?.poster?.takeIf { it.isNotBlank() }
        replyInput.hint = if (targetName != null) "回复$targetName" else "写下你的回复..."
    }

    private fun focusReplyInput() {
        replyDrawerController.prepareForKeyboardInput()
        replyInput.requestFocus()
        // Posted so the keyboard request comes after focus has moved to the field.
        replyInput.post {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(replyInput, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    internal fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(replyInput.windowToken, 0)
    }

    /**
     * Keyboard and drawer are closed before the picker opens.
     */
    private fun onImageToolClick() {
        hideKeyboard()
        replyInput.clearFocus()
        replyDrawerController.hide()
        onAddImageClick()
    }

    private fun onAddImageClick() {
        // The picker already limits one pick to MAX_IMAGES; this check stops it opening once the
        // composer is full.
        if (selectedImageUris.size >= MAX_IMAGES) {
            ToastUtils.showToast(this, "最多选择${MAX_IMAGES}张图片")
            return
        }
        pickImages.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    /** 超出上限的部分被丢弃。 */
    private fun onImagesPicked(uris: List<Uri>) {
        // With 7 images selected and 4 picked, room is 2; URIs already selected are removed before
        // taking, so the first two new ones are kept.
        val room = MAX_IMAGES - selectedImageUris.size
        if (room <= 0) return
        selectedImageUris.addAll(uris.filterNot { it in selectedImageUris }.take(room))
        updateComposerImages()
    }

    private fun removeImageAt(index: Int) {
        // Ignores indexes that no longer exist, such as a tap on a row that was just removed.
        if (index !in selectedImageUris.indices) return
        selectedImageUris.removeAt(index)
        updateComposerImages()
    }

    private fun updateComposerImages() {
        composerImageAdapter.submitUris(selectedImageUris.toList())
        // The image strip is hidden when empty, and the padding refresh follows because the
        // composer's height may change.
        composerImagesRecycler.visibility = if (selectedImageUris.isEmpty()) View.GONE else View.VISIBLE
        refreshRecyclerPadding()
    }

    /**
     * Chooses the file extension from the resolver's MIME type; unknown or missing types fall back
     * to jpg.
     */
    internal fun extensionForUri(uri: Uri): String {
        return when (contentResolver.getType(uri)?.lowercase()) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/gif" -> "gif"
            else -> "jpg"
        }
    }

    /**
     * Text may be empty when at least one image is attached.
     */
    private fun submitComposerReply() {
        if (!TokenUtils.checkTokenAndPrompt(this)) return
        val content = replyInput.text?.toString()?.trim().orEmpty()
        if (content.isEmpty() && selectedImageUris.isEmpty()) {
            ToastUtils.showToast(this, "请输入回复内容")
            focusReplyInput()
            return
        }
        // A second tap while sending returns here; the guard is ended in finally whatever the
        // outcome.
        if (!replySubmitGuard.tryBegin()) return
        val originalSubmitText = submitReplyButton.text
        submitReplyButton.isEnabled = false
        replyInput.isEnabled = false
        submitReplyButton.text = "发送中"
        // Target and images are copied now, so changes made while the request runs do not alter
        // what is sent.
        val parent = selectedReplyTarget
        val imageUris = selectedImageUris.toList()
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { submitReplyResponse(content, parent, imageUris) }
                handleSubmitResponse(response)
            } catch (e: CancellationException) {
                // Cancellation is rethrown without a toast; finally still restores the button and
                // field.
                throw e
            } catch (e: Exception) {
                ToastUtils.showToast(this@CirclePostDetailActivity, "回复失败: ${e.message}")
            } finally {
                replySubmitGuard.end()
                submitReplyButton.isEnabled = true
                replyInput.isEnabled = true
                submitReplyButton.text = originalSubmitText
            }
        }
    }

    /**
     * Checks run in order: HTTP failure, then a missing body or non-200 code; only full success
     * clears the composer. When the server returns no reply, or one the visibility filter would
     * hide, the page reloads instead of merging locally.
     */
    private fun handleSubmitResponse(response: Response<BaseResponse<CircleReplyResult>>) {
        if (!response.isSuccessful) {
            ToastUtils.showToast(this, "网络错误")
            return
        }
        val body = response.body()
        if (body == null || body.code != 200) {
            ToastUtils.showToast(this, body?.message ?: "回复失败")
            return
        }
        CommunityFeedCacheStore.markContentEdited()
        ToastUtils.showToast(this, "回复成功")
        selectedReplyTarget = null
        replyInput.setText("")
        selectedImageUris.clear()
        updateComposerImages()
        updateReplyHint()
        replyInput.clearFocus()
        replyDrawerController.hide()
        hideKeyboard()
        CommunityFeedCacheStore.invalidateCircleLists()
        val createdReply = body.data?.reply
        if (createdReply == null || createdReply.istopic != 0 || createdReply.display != 0) {
            CommunityFeedCacheStore.invalidateCircleTopic(topicId)
            reloadAll()
            return
        }
        // The reply may already be present from a page loaded meanwhile; then it is not added
        // again and the count is not raised.
        val replaced = allReplyRawList.any { it.postid == createdReply.postid }
        if (!replaced) allReplyRawList.add(createdReply)
        refreshReplyRows()
        currentTopic?.let { topic ->
            val updated = topic.copy(replies = (topic.replies + if (replaced) 0 else 1).coerceAtLeast(replyList.size))
            applyTopic(updated)
            CommunityFeedCacheStore.putCircleDetail(topicId, updated)
            totalPages = pagesForCount(updated.replies)
        }
        // The page-1 cache is rewritten so it includes the new reply when it falls among the first
        // pageSize postids.
        cacheFirstReplyPage()
        // Scrolls only when the adapter can show the new reply.
        adapter.revealReply(createdReply.postid)?.let { scrollToReply(it) }
    }

    private fun onComposerVisibilityChanged() {
        refreshRecyclerPadding()
    }

    /**
     * Posted so the composer's height is measured after layout. Whether the list sat at its bottom
     * is read before the padding changes; if so it is scrolled back to the last row so the newest
     * rows stay above the composer. A hidden composer leaves 12 dp.
     */
    private fun refreshRecyclerPadding() {
        replyComposer.post {
            val wasAtBottom = !recyclerView.canScrollVertically(1)
            val bottomPadding = if (replyComposer.visibility == View.VISIBLE) {
                replyComposer.height + replyDrawerController.overlayExtraHeight() + dp(12)
            } else {
                dp(12)
            }
            recyclerView.setPadding(recyclerView.paddingLeft, recyclerView.paddingTop, recyclerView.paddingRight, bottomPadding)
            if (wasAtBottom) {
                val lastPosition = (recyclerView.adapter?.itemCount ?: 0) - 1
                if (lastPosition >= 0) recyclerView.scrollToPosition(lastPosition)
            }
        }
    }

    /**
     * Rounds to the nearest pixel: 12 dp at density 2.75 gives 33 + 0.5 = 33.5, truncated to 33.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    // ---- actions ----

    private fun copyText(text: CharSequence) {
        // Returns quietly when no clipboard service is available.
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("circle", text))
        ToastUtils.showToast(this, "已复制")
    }

    private fun canEditTopic(): Boolean {
        val topic = currentTopic ?: return false
        return ContentEditPolicy.canEdit(TokenUtils.getLoggedInUid(this), topic.authorId, topic.postTime)
    }

    /**
     * Only rows with istopic 0 can be edited; the reply's display value also goes to the edit
     * policy.
     */
    private fun canEditReply(reply: CircleReplyItem): Boolean =
        reply.istopic == 0 &&
            ContentEditPolicy.canEdit(TokenUtils.getLoggedInUid(this), reply.posterid, reply.posttime, reply.display)

    /**
     * Only rows with istopic 0 can be deleted.
     */
    private fun canDeleteReply(reply: CircleReplyItem): Boolean =
        reply.istopic == 0 && ContentDeletePolicy.canDelete(TokenUtils.getLoggedInUid(this), reply.posterid)

    /**
     * Decides whether the adapter offers an actions button for a reply.
     */
    private fun canOperateReply(reply: CircleReplyItem): Boolean = canEditReply(reply) || canDeleteReply(reply)

    /**
     * 复制正文；本人可编辑（24 小时内）与删除；"管理"交给 TopicManagementUi，
     * 由服务端 manage_info 判定版主权限。
     */
    private fun showTopicActions(anchor: View) {
        if (!TokenUtils.checkTokenAndPrompt(this)) return
        val topic = currentTopic ?: return
        // Ownership chooses between 删除 and 管理: an owner gets delete, anyone else gets the
        // management entry, never both.
        val isOwner = ContentDeletePolicy.canDelete(TokenUtils.getLoggedInUid(this), topic.authorId)
        val actions = buildList<Pair<String, () -> Unit>> {
            // Copies title and content joined by a newline, skipping whichever is null.
            add("复制" to { copyText(listOfNotNull(topic.title, topic.content).joinToString("\n")) })
            if (canEditTopic()) add("编辑" to { openTopicEditor() })
            if (isOwner) add("删除" to { ownerDeletion.confirm(ContentEditActivity.CIRCLE_TOPIC, topicId) })
            if (!isOwner) add("管理" to { topicManagement.show(anchor, null) })
        }
        ContentActionPopup.show(anchor, actions)
    }

    private fun openTopicEditor() {
        // Checked again on tap, because time may pass between showing the menu and choosing 编辑.
        if (canEditTopic()) {
            editLauncher.launch(ContentEditActivity.createIntent(this, ContentEditActivity.CIRCLE_TOPIC, topicId))
        } else {
            ToastUtils.showToast(this, "只能编辑本人发布后24小时内、未锁定的内容")
        }
    }

    private fun showReplyMenu(reply: CircleReplyItem, anchor: View) {
        // Delete permission is passed as manageable; the editor callback runs only when the
        // management UI invokes it.
        replyManagement.show(
            anchor = anchor,
            id = reply.postid,
            editable = canEditReply(reply),
            manageable = canDeleteReply(reply)
        ) { openReplyEditor(reply) }
    }

    private fun openReplyEditor(reply: CircleReplyItem) {
        if (canEditReply(reply)) {
            editLauncher.launch(ContentEditActivity.createIntent(this, ContentEditActivity.CIRCLE_REPLY, reply.postid))
        } else {
            ToastUtils.showToast(this, "只能编辑本人发布后24小时内、未锁定的内容")
        }
    }

    private fun onReplyDeleted(postId: Long) {
        // A deleted reply cannot stay the composer's parent, so the target and hint are reset
        // first.
        if (selectedReplyTarget?.postid == postId) {
            selectedReplyTarget = null
            updateReplyHint()
        }
        CommunityFeedCacheStore.invalidateCircleTopic(topicId)
        CommunityFeedCacheStore.invalidateCircleLists()
        reloadAll()
    }

    private fun onTopicManagementChanged(deleted: Boolean) {
        CommunityFeedCacheStore.invalidateCircleTopic(topicId)
        CommunityFeedCacheStore.invalidateCircleLists()
        // A deleted topic closes the page with RESULT_OK; any other change reloads it.
        if (deleted) {
            setResult(RESULT_OK)
            finish()
        } else {
            reloadAll()
        }
    }

    private fun openUserDetail(userId: Long, name: String?, avatarId: Int?, avatarUrl: String?) {
        // Ids of 0 or below mean no user is known, so no profile is opened.
        if (userId <= 0L) {
            ToastUtils.showToast(this, "用户信息暂不可用")
            return
        }
        startActivity(UserDetailActivity.createIntent(this, userId, name, avatarId, avatarUrl))
    }
}
