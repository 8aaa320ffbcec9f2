/*
 * Runs a paged comment list for one chapter, or for a volume or a whole book when bound through
 * bindVolume, along with a composer for new comments, inline replies, reactions and an edit/delete
 * popup. A host calls bind or bindVolume, which records the scope and calls refresh. refresh
 * resets paging and calls loadComments, whose coroutine fetches a page from the discussion
 * repository on the IO scope and applies it on the main thread. Each async path first snapshots
 * the generation counter and then drops its result if refresh or clear has bumped that counter in
 * the meantime. After clear cancels the scope, the controller does nothing useful until bind or
 * bindVolume is called again.
 */
package com.melvidex.bilinovel.NovelRead

import android.content.ContextWrapper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ListPopupWindow
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.User.UserDetailActivity
import com.melvidex.bilinovel.cache.ChapterDiscussionCache
import com.melvidex.bilinovel.cache.ChapterDiscussionRepository
import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BookApiService
import com.melvidex.bilinovel.utlis.ContentActionPopup
import com.melvidex.bilinovel.utlis.ContentDeletePolicy
import com.melvidex.bilinovel.utlis.ContentDeletionUi
import com.melvidex.bilinovel.utlis.ContentEditActivity
import com.melvidex.bilinovel.utlis.ReactionThrottle
import com.melvidex.bilinovel.utlis.SubmitThrottle
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.pauseImageLoadsWhileScrolling
import com.melvidex.bilinovel.utlis.prewarmRecycledPool
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onPageTap fires for single taps that land on empty space in the list, onTotalChanged receives
 * the count of loaded roots plus loaded replies, and editorParentWindow is passed to the edit
 * screen in preference to the host window.
 */
class ChapterCommentPageController(
    private val rootView: View,
    private val onPageTap: (() -> Unit)? = null,
    private val onTotalChanged: ((Int) -> Unit)? = null,
    bookPage: Boolean = false,
    private val editorParentWindow: Window? = null,
) {
    private val apiService = RetrofitClient.getInstance().create(BookApiService::class.java)

    /**
     * All thread and reply page fetches go through this repository; likes, posting and target
     * lookup call apiService directly.
     */
    private val discussion = ChapterDiscussionRepository(apiService)
    private val commentRecyclerView = rootView.findViewById<RecyclerView>(R.id.commentRecyclerView)
    private val swipeRefresh = rootView.findViewById<SwipeRefreshLayout>(R.id.commentSwipeRefresh)

    private val emptyView = rootView.findViewById<View>(R.id.commentEmptyView)
    private val newComposer = rootView.findViewById<View>(R.id.chapterNewComposer)
    private val newInput = rootView.findViewById<EditText>(R.id.chapterNewInput)
    private val newSpoiler = rootView.findViewById<MaterialButton>(R.id.chapterNewSpoiler)
    private val newSubmit = rootView.findViewById<MaterialButton>(R.id.chapterNewSubmit)
    private val progressBar = rootView.findViewById<ProgressBar>(R.id.commentProgressBar)
    private val sortTitle = rootView.findViewById<TextView>(R.id.chapterSortTitle)
    private val sortHot = rootView.findViewById<TextView>(R.id.chapterSortHot)
    private val sortLatest = rootView.findViewById<TextView>(R.id.chapterSortLatest)
    /**
     * The first two callbacks route both reaction kinds to likeComment. The trailing lambda shows
     * the new-comment composer only while no inline reply editor is open, and never in volume
     * mode.
     */
    private val adapter = ChapterCommentAdapter({ comment, type ->
        likeComment(comment.id, type)
    }, { comment, type ->
        likeComment(comment.id, type)
    }, { comment ->
        openUserDetail(comment)
    }, ::showChapterActions, ::showInlineReply, ::loadReplies, ::submitInlineReply, bookPage) { editorOpen ->
        newComposer.isVisible = !editorOpen && volumeId == null
    }

    /**
     * The articleId, chapterId and volumeId fields form the bound scope. chapterId is 0 and
     * volumeId is non-null in volume mode; volumeId is null in chapter mode.
     */
    private var articleId = 0
    private var chapterId = 0
    private var volumeId: Int? = null
    /**
     * This is the next page to request (1-based). loadComments sets it to requestPage + 1 after
     * each successful page.
     */
    private var currentPage = 1
    private val pageSize = 10
    private var hasMore = true
    private var isLoading = false
    /**
     * The generation is a token that is incremented by refresh and clear. Every coroutine captures
     * it and ignores its result if the value has moved, so late responses from an old scope or
     * sort never reach the adapter.
     */
    private var generation = 0
    private var isInitialized = false
    private var totalComments = 0

    /**
     * targetCommentId is the comment to scroll to after loading, and 0 means none. targetRootId is
     * the root thread containing it, filled in by locateTargetComment.
     */
    private var targetCommentId = 0L
    private var targetRootId = 0L

    private var targetLookupJob: Job? = null
    private var job: Job? = null
    /**
     * This is a var because clear cancels it and bindScope replaces it with a fresh scope when its
     * Job is no longer active.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * In-flight reply loads are keyed by root comment id, so each thread has at most one pending
     * reply request.
     */
    private val replyJobs = mutableMapOf<Long, Job>()
    private val commentSubmitGuard = SubmitThrottle.Guard()
    private val reactionThrottle = ReactionThrottle()
    private var sendingNewComment = false
    /**
     * This list is the source of truth for the loaded threads. The adapter always receives a
     * toList() copy, so later edits here do not alias the adapter's list.
     */
    private val currentComments = mutableListOf<ChapterCommentItem>()
    private var actionPopup: ListPopupWindow? = null
    /**
     * Walks the ContextWrapper chain from the view's context until it finds an AppCompatActivity.
     * It is null if none is found, and in that case lifecycle observation and deletion are
     * skipped.
     */
    private val host: AppCompatActivity? = generateSequence(rootView.context) {
        (it as? ContextWrapper)?.baseContext
    }.filterIsInstance<AppCompatActivity>().firstOrNull()
    private var boundUid = 0L
    /**
     * Compared against the store's current revision in ensureFresh. A mismatch forces a reload
     * even when the cache still counts as fresh.
     */
    private var lastEditRevision = CommunityFeedCacheStore.contentEditRevision
    private val editObserver = object : DefaultLifecycleObserver {
        override fun onResume(owner: LifecycleOwner) {
            // Rebinds all rows on every resume, then reloads only when the page is actually on
            // screen.
            adapter.notifyDataSetChanged()
            // 只在当前可见时检查是否需要刷新
            if (rootView.isShown) ensureFresh()
        }

        // When the host activity is destroyed, this cancels all work and detaches the observer
        // through clear.
        override fun onDestroy(owner: LifecycleOwner) {
            clear()
        }
    }
    /**
     * Created on first use. It is null without an AppCompatActivity host. After a confirmed
     * deletion it calls refresh() with the default force = true, so the cache is invalidated too.
     */
    private val deletion by lazy {
        host?.let {
            ContentDeletionUi(it) {
                refresh()
            }
        }
    }

    init {
        sortHot.setOnClickListener { changeSort(ChapterCommentSort.HOT) }
        sortLatest.setOnClickListener { changeSort(ChapterCommentSort.LATEST) }
        renderSortHeader()
        commentRecyclerView.layoutManager = LinearLayoutManager(rootView.context)
        commentRecyclerView.adapter = adapter
        commentRecyclerView.setHasFixedSize(true)
        // With item animations turned off, the repeated setData and applyReaction updates swap
        // rows in place.
        commentRecyclerView.itemAnimator = null
        // 列表高度变小（如软键盘弹出）时，保证回复编辑框仍然可见
        commentRecyclerView.addOnLayoutChangeListener { _, _, _, _, bottom, _, _, _, oldBottom ->
            if (bottom < oldBottom) {
                // Posted so that it runs after the shrunken layout has finished. Calling it
                // directly would measure against the old bounds.
                commentRecyclerView.post { adapter.revealReplyEditor() }
            }
        }
        commentRecyclerView.setItemViewCacheSize(12)
        commentRecyclerView.pauseImageLoadsWhileScrolling()
        commentRecyclerView.prewarmRecycledPool(0, 10)
        // 滑动到接近底部时加载下一页
        commentRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Paging is skipped while a page is in flight or after the last page. Without this
                // check a fast scroll would fire duplicate requests.
                if (!hasMore || isLoading) return
                val totalItemCount = recyclerView.adapter?.itemCount ?: return
                if (totalItemCount <= 0) return
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                val lastVisibleItemPosition = layoutManager?.findLastVisibleItemPosition() ?: 0
                // Prefetch starts within three items of the end. For example, with 10 items
                // loaded, seeing position 7 triggers loadMore.
                if (lastVisibleItemPosition >= totalItemCount - 3) loadMore()
            }
        })
        // A pull-to-refresh forces a reload, so cached pages for this scope are discarded instead
        // of reused.
        swipeRefresh.setOnRefreshListener { refresh(true) }

        newSubmit.setOnClickListener {
            submitNewComment()
        }

        val gestureDetector = GestureDetector(rootView.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                if (!isInitialized) {
                    return false
                }
                
                val x = e.x.toInt()
                val y = e.y.toInt()
                val foundView = findViewAt(commentRecyclerView, x, y)
                
                // Any hit on a visible child means the tap was on a comment row, so the row keeps
                // the tap and onPageTap is not called.
                if (foundView != null) {
                    return false
                }
                onPageTap?.invoke()
                return true
            }
        })

        commentRecyclerView.setOnTouchListener { _, event ->
            if (!isInitialized) {
                return@setOnTouchListener false
            }
            // The listener always returns false, so the RecyclerView still gets every event for
            // scrolling and row clicks; the detector only watches.
            gestureDetector.onTouchEvent(event)
            false
        }
    }

    /**
     * Does nothing before binding or when the chosen sort is already active. Otherwise it scrolls
     * to the top and reloads page 1 under the new sort without invalidating the cache.
     */
    private fun changeSort(value: ChapterCommentSort) {
        if (!isInitialized || adapter.sort == value) return
        adapter.sort = value
        commentRecyclerView.scrollToPosition(0)
        refresh(false)
    }

    /**
     * Returns the deepest visible descendant under (x, y), given in parent coordinates, or null
     * when nothing is hit or parent is not a ViewGroup. Children are scanned from last to first,
     * so the one drawn on top wins.
     */
    private fun findViewAt(parent: View, x: Int, y: Int): View? {
        if (parent is ViewGroup) {
            for (i in parent.childCount - 1 downTo 0) {
                val child = parent.getChildAt(i)
                if (child.visibility != View.VISIBLE) continue
                val childLocation = IntArray(2)
                child.getLocationInWindow(childLocation)
                val parentLocation = IntArray(2)
                parent.getLocationInWindow(parentLocation)
                val left = childLocation[0] - parentLocation[0]
                val top = childLocation[1] - parentLocation[1]
                // Offsets come from window locations, so they already include translation and
                // scroll. The recursion shifts the point into the child's own coordinates.
                if (x >= left && x < left + child.width && y >= top && y < top + child.height) {
                    return findViewAt(child, x - left, y - top) ?: child
                }
            }
        }
        return null
    }

    fun bind(articleId: Int, chapterId: Int, targetCommentId: Long = 0L) {
        // Negative ids are treated as "no target".
        this.targetCommentId = targetCommentId.takeIf { it >= 0L } ?: 0L
        // Re-binding the same chapter with a target reloads in place, so the new target is
        // located. Any other case goes through bindScope, which may only run ensureFresh when the
        // scope is unchanged.
        if (isInitialized && this.articleId == articleId && this.chapterId == chapterId && targetCommentId > 0L) {
            boundUid = TokenUtils.getLoggedInUid(rootView.context) ?: 0L
            refresh(false)
        } else {
            bindScope(articleId, chapterId, null)
        }
    }

    fun bindVolume(articleId: Int, volumeId: Int) {
        // Volume id 0 is accepted and yields the book-wide empty title in showEmptyState.
        require(volumeId >= 0)
        rootView.findViewById<View>(R.id.chapterDrawerHandle).isGone = true
        rootView.findViewById<View>(R.id.chapterDrawerHeader).isGone = true
        newComposer.isGone = true
        rootView.setBackgroundColor(
            ContextCompat.getColor(rootView.context, R.color.novel_detail_surface)
        )
        listOf(R.id.chapterEmptyTitle, R.id.chapterEmptyHint).forEach {
            emptyView.findViewById<TextView>(it).setTextColor(
                ContextCompat.getColor(rootView.context, R.color.novel_detail_muted)
            )
        }
        rootView.setPadding(rootView.paddingLeft, 0, rootView.paddingRight, 0)
        commentRecyclerView.setPadding(0, 0, 0, rootView.paddingRight)
        // Volume mode is stored as chapterId 0 plus a non-null volumeId. The chapter checks in
        // loadComments and likeComment let this combination through.
        bindScope(articleId, 0, volumeId)
    }

    fun clear() {
        // Incremented first so that main-thread continuations already queued see a stale
        // generation and exit early.
        generation++
        targetLookupJob?.cancel()
        targetCommentId = 0L
        targetRootId = 0L
        currentComments.clear()
        adapter.setData(emptyList())
        adapter.closeReplyEditor()
        host?.lifecycle?.removeObserver(editObserver)
        actionPopup?.dismiss()
        actionPopup = null
        if (newInput.hasFocus()) {
            ViewCompat.getWindowInsetsController(newInput)
                ?.hide(WindowInsetsCompat.Type.ime())
            newInput.clearFocus()
        }
        // Cancels every coroutine in the scope. bindScope later notices the inactive Job and
        // creates a new scope.
        scope.cancel()
        // The reply map is emptied without resetting each row's loading flag. The adapter's data
        // was already replaced with an empty list above.
        replyJobs.clear()
        job?.cancel()
        isLoading = false
        isInitialized = false
    }

    /**
     * Does nothing before binding. Otherwise it reloads when the logged-in account changed, when
     * content was edited elsewhere, or when no load is running and the repository reports the
     * current scope and sort as stale.
     */
    fun ensureFresh() {
        if (!isInitialized) return
        val uid = TokenUtils.getLoggedInUid(rootView.context) ?: 0L
        val accountChanged = uid != boundUid
        val editChanged = lastEditRevision != CommunityFeedCacheStore.contentEditRevision
        // For example, with the same uid and revision and a fresh cache, this returns; after a
        // logout the uid becomes 0 and a reload follows.
        if (!accountChanged && !editChanged && (isLoading || discussion.isFresh(scopeKey(), adapter.sort.apiValue, pageSize))) return
        boundUid = uid
        refresh(false)
    }

    private fun bindScope(articleId: Int, chapterId: Int, volumeId: Int?) {
        // This recreates the scope after clear, which leaves it cancelled. Without it, every
        // launch would be silently dropped.
        if (scope.coroutineContext[Job]?.isActive == false)
            scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        host?.lifecycle?.addObserver(editObserver)
        // Binding the same scope again keeps the list and scroll position and only checks
        // freshness.
        if (this.articleId == articleId && this.chapterId == chapterId && this.volumeId == volumeId && isInitialized) {
            ensureFresh()
            return
        }
        newInput.text?.clear()
        newSpoiler.isChecked = false
        this.articleId = articleId
        this.chapterId = chapterId
        this.volumeId = volumeId
        newComposer.isGone = volumeId != null
        boundUid = TokenUtils.getLoggedInUid(rootView.context) ?: 0L
        commentRecyclerView.scrollToPosition(0)
        // This must be set before refresh. Without it, loadComments's guards would still pass, but
        // the gestures and changeSort would stay disabled.
        isInitialized = true
        refresh(false)
    }

    /**
     * force = true drops the cached pages for the scope. Callers that only change sort, account or
     * target pass false so the repository may reuse cached data.
     */
    private fun refresh(force: Boolean = true) {
        if (force) ChapterDiscussionCache.shared.invalidate(scopeKey())
        lastEditRevision = CommunityFeedCacheStore.contentEditRevision
        adapter.closeReplyEditor()
        // Bumping the generation here invalidates every pending page, reply, like and target
        // callback from before this reset.
        generation++

        targetLookupJob?.cancel()
        targetRootId = 0L
        job?.cancel()
        // Each reply spinner is cleared explicitly because those jobs' finally blocks skip cleanup
        // once the generation has moved.
        replyJobs.forEach { (commentId, replyJob) ->
            replyJob.cancel()
            adapter.setReplyLoading(commentId, false)
        }
        replyJobs.clear()
        // isLoading is reset before loadComments, because the cancelled job will never clear it
        // and page 1 would otherwise be refused.
        isLoading = false
        
        // Reset data and UI state
        currentComments.clear()
        currentPage = 1
        renderSortHeader()
        hasMore = true
        adapter.setData(emptyList())
        emptyView.isGone = true
        loadComments(true)
        // Target lookup only runs in chapter mode. The list load and the locate request run in
        // parallel, and both lead into advanceToTargetComment.
        if (targetCommentId > 0L && volumeId == null) locateTargetComment()
    }

    /**
     * The title is "latest" in latest mode. Otherwise it is "hot" when the first loaded thread is
     * marked threadHot, and "all" in every other case, so it can change after each page arrives.
     */
    private fun renderSortHeader() {
        val latest = adapter.sort == ChapterCommentSort.LATEST
        sortHot.isSelected = !latest
        sortLatest.isSelected = latest
        sortTitle.setText(when {
            latest -> R.string.chapter_latest_comments
            currentComments.firstOrNull()?.threadHot == true -> R.string.chapter_hot_comments
            else -> R.string.chapter_all_comments
        })
    }

    /**
     * boundUid is part of the key, so each account gets its own cache entries for the same
     * chapter.
     */
    private fun scopeKey(): ChapterDiscussionCache.Scope {
        return ChapterDiscussionCache.Scope(
            boundUid, articleId, chapterId, volumeId
        )
    }

    // 逐步定位目标评论：先翻页找到所在根楼，再加载楼内回复，直到能展示为止
    private fun advanceToTargetComment() {
        val target = targetCommentId.takeIf { it > 0L } ?: return
        if (isLoading || targetRootId <= 0L) return
        // This method is called again after each page load, reply load and locate result, so it
        // moves one step forward on each call. For example, a root on page 3 gets loadMore twice,
        // and it is found on the third call.
        val root = currentComments.firstOrNull { it.id == targetRootId }
        if (root == null && hasMore) {
            loadMore()
            return
        }
        if (root != null) {
            val loaded = root.id == target || root.replies.orEmpty().any { it.id == target }
            if (loaded) {
                // If the row cannot be revealed yet, the target is kept, so the next call tries
                // again.
                if (adapter.revealComment(target)) targetCommentId = 0L
                return
            }
            // The target is under this root but not loaded, and more replies exist, so the next
            // reply batch is fetched. Its success leads back here.
            if (root.replyOffset < root.replyCount) {
                loadReplies(root)
                return
            }
        }
        // This is reached when the root is missing from every page, or its replies are exhausted
        // without the target. The target is dropped and a toast says it cannot be shown.
        targetCommentId = 0L
        ToastUtils.showToast(rootView.context, "该章评已删除或无法查看")
    }

    private fun loadComments(showLoading: Boolean) {
        if (isLoading) return
        
        val requestArticleId = articleId
        // The request is refused without a book, or in chapter mode without a chapter.
        if (requestArticleId <= 0 || (volumeId == null && chapterId <= 0)) return

        isLoading = true
        val requestChapterId = chapterId
        if (showLoading) progressBar.isVisible = true

        // Page, sort, scope and generation are captured now. The response is checked against them
        // on the main thread, because the user may switch sort or chapter while it is in flight.
        val requestPage = currentPage
        val requestSort = adapter.sort
        val requestScope = scopeKey()
        val requestGeneration = generation

        // 后台线程发起请求
        job = scope.launch {
            try {
                val data = discussion.threads(requestScope, requestPage, pageSize, requestSort.apiValue)
                withContext(Dispatchers.Main) {
                    // Late Check: Verify if request is still valid
                    if (requestGeneration != generation || requestArticleId != articleId ||
                        requestChapterId != chapterId || requestSort != adapter.sort
                    ) {
                        // Stale request, ignore
                        return@withContext
                    }

                    isLoading = false
                    progressBar.isGone = true
                    swipeRefresh.isRefreshing = false

                    // For example, pageNum 2 of 3 pages leaves hasMore true; pageNum 3 of 3 ends
                    // paging.
                    hasMore = data.pageNum < data.pages
                    currentPage = requestPage + 1
                    // Page 1 replaces the list instead of appending to it, even if leftovers are
                    // present.
                    if (requestPage == 1) {
                        currentComments.clear()
                    }
                    currentComments.addAll(data.list)
                    adapter.setData(currentComments.toList())
                    renderSortHeader()

                    // This counts loaded items only: three roots with 2, 0 and 1 loaded replies
                    // give 6. The callback fires only when that number changes.
                    val total = currentComments.sumOf { 1 + it.replies.orEmpty().size }
                    if (totalComments != total) {
                        totalComments = total
                        onTotalChanged?.invoke(total)
                    }

                    // The empty state appears only when nothing is loaded and no further page
                    // exists.
                    if (currentComments.isEmpty() && !hasMore) {
                        showEmptyState()
                    } else {
                        showList()
                    }
                    advanceToTargetComment()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // Failures are checked by generation only. A stale error produces no toast and
                    // does not touch loading state.
                    if (requestGeneration != generation) {
                        // Stale failure
                        return@withContext
                    }
                    isLoading = false
                    progressBar.isGone = true
                    swipeRefresh.isRefreshing = false
                    showLoadError("加载失败,请重试")
                }
            }
        }
    }

    private fun loadMore() {
        if (!hasMore || isLoading) return
        loadComments(false)
    }

    /**
     * Fetches the next reply batch for a root, starting at the root's replyOffset, and appends it
     * to that thread.
     */
    private fun loadReplies(root: ChapterCommentItem) {
        // Only one request per thread at a time. Repeated taps while loading are ignored.
        if (replyJobs.containsKey(root.id)) return
        adapter.setReplyLoading(root.id, true)
        val requestScope = scopeKey()
        val requestGeneration = generation
        replyJobs[root.id] = scope.launch {
            var loaded = false
            try {
                val data = discussion.replies(requestScope, root.id, root.replyOffset)
                withContext(Dispatchers.Main) {
                    if (requestGeneration != generation) return@withContext
                    // The root is looked up again by id on the main thread, because the list may
                    // have been replaced or changed since the request started. If the root is
                    // gone, the data is discarded.
                    val rootIndex = currentComments.indexOfFirst { it.id == root.id }
                    if (rootIndex < 0) return@withContext
                    val current = currentComments[rootIndex]
                    val loadedRoot = current.copy(
                        replies = current.replies.orEmpty() + data.list,
                        replyOffset = data.nextOffset
                    )
                    currentComments[rootIndex] = loadedRoot
                    adapter.setData(currentComments.toList())
                    loaded = true
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    ToastUtils.showToast(rootView.context, "回复加载失败")
                }
            } finally {
                // NonCancellable lets the cleanup run even after cancellation. It only touches
                // state when the generation is unchanged, since refresh has already cleared the
                // map and spinners otherwise.
                withContext(NonCancellable + Dispatchers.Main) {
                    if (requestGeneration == generation) {
                        replyJobs.remove(root.id)
                        adapter.setReplyLoading(root.id, false)
                        if (loaded) advanceToTargetComment()
                    }
                }
            }
        }
    }

    /**
     * Asks the server which root thread holds targetCommentId. The answer goes into targetRootId,
     * which advanceToTargetComment needs.
     */
    private fun locateTargetComment() {
        val target = targetCommentId
        val requestGeneration = generation
        targetLookupJob = scope.launch {
            try {
                val response = apiService.locateChapterComment(articleId, chapterId, target)
                withContext(Dispatchers.Main) {
                    // The result is also ignored when a newer bind has changed the target while
                    // the request was running.
                    if (requestGeneration != generation || target != targetCommentId)
                        return@withContext
                    // The location is used only when the response is HTTP-successful, has code 200
                    // and gives a root id above 0. Anything else drops the target silently.
                    val location = response.body()?.takeIf { response.isSuccessful && it.code == 200 }?.data
                        ?.takeIf { it.threadRootId > 0L }
                    if (location == null) {
                        targetCommentId = 0L
                        return@withContext
                    }
                    targetRootId = location.threadRootId
                    advanceToTargetComment()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    if (requestGeneration == generation) targetCommentId = 0L
                }
            }
        }
    }

    /**
     * Sends a reaction of the given type for a comment, then updates its counts locally. In this
     * file, type 1 maps to likeNum and type 2 to badNum.
     */
    private fun likeComment(commentId: Long, type: Int) {
        if (articleId <= 0 || (volumeId == null && chapterId <= 0)) return
        val key = commentId.toString()
        // The throttle is keyed by comment id, so a second tap on the same comment is refused
        // until this request's finally releases the key; other comments are unaffected.
        if (!reactionThrottle.tryAcquire(key)) return
        val requestGeneration = generation
        val requestUid = boundUid
        val requestBook = articleId
        scope.launch {
            try {
                val response = apiService.likeChapterComment(commentId, type)
                // On success, the whole book's cache for that uid is invalidated while still on
                // the IO thread, using the values captured at the start.
                response.takeIf {
                    it.isSuccessful
                }?.body()?.takeIf { it.code == 200 }?.let {
                    ChapterDiscussionCache.shared.invalidateBook(
                        requestUid,
                        requestBook
                    )
                }
                withContext(Dispatchers.Main) {
                    // After a refresh the list no longer holds the old rows, so the result is not
                    // applied. The cache invalidation above has still happened.
                    if (requestGeneration != generation) return@withContext
                    val body = response.body()
                    if (response.isSuccessful && body?.code == 200) {
                        applyReactionResult(commentId, type, body?.data)
                    } else {
                        ToastUtils.showToast(rootView.context, "操作失败")
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    ToastUtils.showToast(rootView.context, e.localizedMessage ?: "操作失败")
                }
            } finally {
                // The key is always released, including after cancellation. Otherwise that comment
                // could never be reacted to again.
                withContext(NonCancellable + Dispatchers.Main) {
                    reactionThrottle.release(key)
                }
            }
        }
    }

    /**
     * Finds the root or reply with commentId, computes the new counts and selection, and writes an
     * updated copy back into currentComments and the adapter. It returns the selection, or null
     * when the comment is not loaded.
     */
    private fun applyReactionResult(commentId: Long, type: Int, result: ChapterReactionData?): Int? {
        val rootIndex = currentComments.indexOfFirst { root ->
            root.id == commentId || root.replies.orEmpty().any { it.id == commentId }
        }
        if (rootIndex < 0) return null
        val root = currentComments[rootIndex]
        val old = if (root.id == commentId) root
        else root.replies.orEmpty().first { it.id == commentId }
        // Without a server answer, this is a toggle: tapping your current reaction clears it to 0,
        // and any other type replaces it.
        val selection = result?.myReaction ?: if (old.myReaction == type) 0 else type
        // 先撤销点击前的选择（计数不低于 0），再计入新的选择
        val baseLike = if (old.myReaction == 1) (old.likeNum - 1).coerceAtLeast(0) else old.likeNum
        val baseBad = if (old.myReaction == 2) (old.badNum - 1).coerceAtLeast(0) else old.badNum
        // Example with no server result: old reaction 1, likes 5, bad 2, tap type 2. The selection
        // is 2, the bases are 4 and 2, and the local counts become 4 likes and 3 bad.
        val localLike = if (selection == 1) baseLike + 1 else baseLike
        val localBad = if (selection == 2) baseBad + 1 else baseBad

        val updated = old.copy(
            // 有服务端结果时以服务端计数为准，否则使用本地修正后的计数
            likeNum = result?.likeNum ?: localLike,
            badNum = result?.badNum ?: localBad,
            myReaction = selection,
            ischeck = result?.ischeck ?: old.ischeck,
            ishot = result?.ishot ?: old.ishot
        )
        // A reply is replaced inside a copied root, so the root object at rootIndex is always
        // swapped as a whole.
        val nextRoot = if (root.id == commentId) updated else root.copy(replies = root.replies.orEmpty().map {
            if (it.id == commentId) updated else it
        })
        currentComments[rootIndex] = nextRoot
        adapter.applyReaction(rootIndex, nextRoot, old, updated)
        return selection
    }

    /**
     * Requires login, then offers edit and delete only as far as the two policies allow for this
     * uid and comment. It may show a popup with no items.
     */
    private fun showChapterActions(comment: ChapterCommentItem, anchor: View) {
        if (!TokenUtils.checkTokenAndPrompt(rootView.context)) return
        val uid = TokenUtils.getLoggedInUid(rootView.context)
        val actions = buildList<Pair<String, () -> Unit>> {
            if (ChapterCommentEditPolicy.canEdit(uid, comment)) add(
                "编辑" to {
                    val context = host ?: rootView.context
                    context.startActivity(
                        ContentEditActivity.createIntent(
                            rootView.context,
                            "chapter_comment",
                            comment.id,
                            editorParentWindow ?: host?.window
                        )
                    )
                })
            if (ContentDeletePolicy.canDelete(uid, comment.userid)) add(
                "删除" to {
                    deletion?.confirm("chapter_comment", comment.id)
                })
        }
        // Only one action popup is tracked; the previous one is closed first, and clear dismisses
        // the current one.
        actionPopup?.dismiss()
        actionPopup = ContentActionPopup.show(anchor, actions)
    }

    private fun openUserDetail(comment: ChapterCommentItem) {
        // Authors with no positive user id cannot be opened; a toast is shown instead.
        if (comment.userid <= 0L) {
            ToastUtils.showToast(
                rootView.context,
                "用户信息暂不可用"
            )
            return
        }
        rootView.context.startActivity(
            UserDetailActivity.createIntent(
                rootView.context, comment.userid, comment.cmtname,
                comment.avatar, comment.avatarUrl
            )
        )
    }

    private fun showInlineReply(comment: ChapterCommentItem) {
        if (!TokenUtils.checkTokenAndPrompt(rootView.context)) return
        // 正在发送新章评时不打开回复编辑框
        if (sendingNewComment) return
        // Focus is taken from the new-comment field so that the keyboard and input go to the reply
        // editor the adapter opens.
        newInput.clearFocus()
        adapter.openReplyEditor(comment)
    }

    /**
     * Posts a reply under parent. The guard taken here is released in submitComment's finally.
     */
    private fun submitInlineReply(parent: ChapterCommentItem, content: String, spoiler: Int) {
        if (!TokenUtils.checkTokenAndPrompt(rootView.context)) return
        if (content.isBlank()) {
            ToastUtils.showToast(rootView.context, "请输入回复内容")
            return
        }
        if (articleId <= 0 || parent.cmtid <= 0 || !commentSubmitGuard.tryBegin()) return
        adapter.setReplySending(true)
        // parent.cmtid is passed as the chapter argument, not the bound chapterId. In volume mode
        // chapterId is 0, so this id is the only usable one.
        submitComment(content, spoiler, parent.id, parent.cmtid) { success ->
            if (success) {
                adapter.closeReplyEditor()
            } else {
                adapter.setReplySending(false)
            }
        }
    }

    /**
     * Posts a top-level comment from the composer. It only works in chapter mode and disables the
     * composer until the request finishes.
     */
    private fun submitNewComment() {
        if (!TokenUtils.checkTokenAndPrompt(rootView.context) || sendingNewComment) return
        val content = newInput.text.toString().trim()
        if (content.isEmpty()) {
            ToastUtils.showToast(rootView.context, "请输入章评内容")
            return
        }
        // These checks come before tryBegin, so an early return never holds the shared submit
        // guard.
        if (articleId <= 0 || chapterId <= 0 || volumeId != null)
            return
        if (!commentSubmitGuard.tryBegin()) return
        val spoiler = if (newSpoiler.isChecked) 1 else 0
        // Set before launching, so showInlineReply refuses to open an editor while this send is
        // pending.
        sendingNewComment = true
        newInput.isEnabled = false
        newSpoiler.isEnabled = false
        newSubmit.isEnabled = false
        newSubmit.setText(R.string.chapter_comment_sending)
        submitComment(content, spoiler, 0L) { success ->
            sendingNewComment = false
            newInput.isEnabled = true
            newSpoiler.isEnabled = true
            newSubmit.isEnabled = true
            newSubmit.setText(R.string.chapter_comment_send)
            if (success) {
                newInput.text?.clear()
                newSpoiler.isChecked = false
                ViewCompat.getWindowInsetsController(newInput)
                    ?.hide(WindowInsetsCompat.Type.ime())
                newInput.clearFocus()
            }
        }
    }

    /**
     * This is the shared posting path, where parentId 0 means a top-level comment. onResult always
     * runs on the main thread exactly once, from finally.
     */
    private fun submitComment(
        content: String,
        isSpoiler: Int,
        parentId: Long,
        targetChapter: Int = chapterId,
        onResult: (Boolean) -> Unit
    ) {
        val requestArticleId = articleId
        val requestGeneration = generation
        val requestChapterId = targetChapter
        scope.launch {
            var success = false
            try {
                val response =
                    apiService.addChapterComment(requestArticleId, requestChapterId, content, isSpoiler, parentId)
                withContext(Dispatchers.Main) {
                    val body = response.body()
                    if (response.isSuccessful && body?.code == 200) {
                        success = true
                        ChapterDiscussionCache.shared.invalidateBook(boundUid, requestArticleId)
                        ToastUtils.showToast(rootView.context, if (parentId == 0L) "评论成功" else "回复成功")
                        // A reload happens only when the bound scope is unchanged. The cache was
                        // already invalidated for the captured book either way.
                        if (requestGeneration == generation) refresh(false)
                    } else {
                        ToastUtils.showToast(rootView.context, if (parentId == 0L) "评论失败" else "回复失败")
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    ToastUtils.showToast(
                        rootView.context,
                        e.localizedMessage
                            ?: "评论失败"
                    )
                }
            } finally {
                // The guard is released and the caller's UI restored even when the scope is
                // cancelled by clear. Without NonCancellable, the composer could stay disabled.
                withContext(NonCancellable + Dispatchers.Main) {
                    commentSubmitGuard.end()
                    onResult(success)
                }
            }
        }
    }

    /**
     * In volume mode the title is rewritten, the hint cleared and any retry click listener
     * removed, so an earlier error does not leave a stale retry action.
     */
    private fun showEmptyState() {
        if (volumeId != null) {
            // Volume id 0 gets the book-wide wording; any other id gets the per-volume wording.
            emptyView.findViewById<TextView>(R.id.chapterEmptyTitle).text = when (volumeId) {
                0 -> "本书暂无章评"
                else -> "本卷暂无章评"
            }
            emptyView.findViewById<TextView>(R.id.chapterEmptyHint).text = ""
            emptyView.setOnClickListener(null)
        }
        emptyView.isVisible = true
        commentRecyclerView.isGone = true
    }

    private fun showList() {
        emptyView.isGone = true
        commentRecyclerView.isVisible = true
    }

    /**
     * In volume mode with nothing loaded, the error replaces the list with a tap-to-retry view.
     * Otherwise the loaded rows stay and only a toast is shown.
     */
    private fun showLoadError(message: String) {
        if (volumeId != null && currentComments.isEmpty()) {
            emptyView.findViewById<TextView>(R.id.chapterEmptyTitle).text = message
            emptyView.findViewById<TextView>(R.id.chapterEmptyHint).text = "点击重试"
            // Retry uses refresh()'s default force = true, so the failed scope's cache is dropped
            // before trying again.
            emptyView.setOnClickListener { refresh() }
            emptyView.isVisible = true
            commentRecyclerView.isGone = true
        } else ToastUtils.showToast(rootView.context, message)
    }
}
