/*
 * Shows two lists in one RecyclerView: the account's server-side bookshelf (tab 0) and a reading
 * history built from locally stored bookmarks (tab 1). Switching tabs swaps the adapter and
 * rebuilds the swipe-to-delete helper. Bookshelf loads run in one tracked coroutine job through
 * BookshelfRepository and are tied to a ShelfSession. Whenever the current session differs from
 * the cached one, syncAccount wipes the lists, the snapshot and the loaded flags, so the previous
 * account's data never stays on screen. History loads are serialized by isHistoryLoading and a
 * request version that late callbacks compare against. Group, sort and search changes only
 * re-filter the in-memory lists and never start a network load.
 */
package com.melvidex.bilinovel.MainFragmentPager

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.Bookshelf.Adapter.BookshelfAdapter
import com.melvidex.bilinovel.Bookshelf.Adapter.ReadingHistoryAdapter
import com.melvidex.bilinovel.Bookshelf.BookshelfRepository
import com.melvidex.bilinovel.Bookshelf.Entity.BookcaseClasses
import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem
import com.melvidex.bilinovel.Bookshelf.Entity.ReadingHistoryItem
import com.melvidex.bilinovel.Bookshelf.ShelfSession
import com.melvidex.bilinovel.Bookshelf.ShelfSnapshot
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.utlis.BackAwareEditText
import com.melvidex.bilinovel.utlis.BookmarkManager
import com.melvidex.bilinovel.utlis.HorizontalAwareSwipeRefreshLayout
import com.melvidex.bilinovel.utlis.LanguagePlatformDialogBuilder
import com.melvidex.bilinovel.utlis.SwipeActionHelper
import com.melvidex.bilinovel.utlis.ToastUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BookshelfFragment : Fragment(R.layout.fragment_bookshelf), AutoRetryableTab {
    private lateinit var bookshelfAdapter: BookshelfAdapter
    private lateinit var historyAdapter: ReadingHistoryAdapter
    
    private lateinit var recyclerView: RecyclerView
    private lateinit var loadingProgress: ProgressBar
    private lateinit var emptyView: LinearLayout
    private lateinit var emptyTitle: TextView
    private lateinit var emptySubtitle: TextView
    private lateinit var tabLayout: TabLayout
    private lateinit var swipeRefreshLayout: HorizontalAwareSwipeRefreshLayout

    // Filter bar
    private lateinit var filterBar: LinearLayout
    private lateinit var classFilterText: TextView
    private lateinit var sortFilterText: TextView
    private lateinit var filterLoadingProgress: ProgressBar
    private lateinit var searchEditText: BackAwareEditText
    private lateinit var searchClearButton: ImageView

    private var swipeHelper: SwipeActionHelper? = null
    
    /**
     * Also decides which adapter the swipe and network callbacks act on; reset to 0 when the view
     * is destroyed.
     */
    internal var currentTab = 0 // 0: 书架, 1: 历史记录
    /**
     * Full unfiltered shelf from the last snapshot; the adapter only ever receives filtered,
     * sorted copies of it.
     */
    private val bookList = mutableListOf<BookshelfItem>()
    internal val historyList = mutableListOf<ReadingHistoryItem>()
    internal var isHistoryLoading = false
    /**
     * Bumped for every history load and on every account switch; a callback holding an older value
     * discards its result.
     */
    internal var historyRequestVersion = 0
    private var hasLoadedBookshelf = false
    private var hasLoadedHistory = false
    /**
     * Previous IME visibility, so focus is cleared only on the visible-to-hidden transition, not
     * on every inset pass.
     */
    private var imeWasVisible = false
    private lateinit var networkRequestUtil: NetworkRequestUtil
    private lateinit var shelfRepository: BookshelfRepository
    private lateinit var userPrefs: SharedPreferences
    /**
     * Session the displayed data belongs to; null means logged out, and loadBookshelf then shows
     * the login prompt instead of loading.
     */
    private var viewSession: ShelfSession? = null
    /**
     * Handed back to the repository on the next load; dropped on account switch and when the view
     * is destroyed.
     */
    private var shelfSnapshot: ShelfSnapshot? = null
    private var shelfJob: Job? = null
    private var lastFilterChangeAtMs = 0L
    /**
     * Limits retryIfIdleAndEmpty to one automatic history reload; only pull-to-refresh re-arms it.
     */
    private var hasIdleEmptyHistoryRetry = false
    /**
     * Bookmark count seen by the last history load; a positive count with an empty historyList is
     * what allows the idle retry.
     */
    private var lastHistoryBookmarkCount = 0
    internal lateinit var bookmarkManager: BookmarkManager

    /**
     * Reacts only to "uid" or "token" changes, or a null key (Android reports that when the
     * preferences are cleared), and reloads only while resumed and if the session actually
     * changed.
     */
    private val accountListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != "uid" && key != "token" && key != null) return@OnSharedPreferenceChangeListener
        if (isResumed && syncAccount()) loadCurrentTab()
    }

    /**
     * -1 means all groups; any other value is compared directly with BookshelfItem.classid.
     */
    private var currentClassid = -1
    private var currentSortorder = "lastupdate"
    private var searchQuery = ""

    companion object {
        /**
         * A filter change within 600 ms of the last accepted one is dropped: an accepted change at
         * 1000 ms and another at 1400 ms gives 400 < 600, so the second is ignored.
         */
        private const val FILTER_CHANGE_THROTTLE_MS = 600L
        /**
         * Parallel to SORT_VALUES: SORT_NAMES[i] is the label for SORT_VALUES[i].
         */
        private val SORT_NAMES = arrayOf("最后更新", "最近收藏", "最近阅读")
        /**
         * "lastupdate" has no comparator in applyBookshelfFilterAndDisplay, so it keeps the order
         * the repository delivered.
         */
        private val SORT_VALUES = arrayOf("lastupdate", "joindate", "lastvisit")
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Apply system bar top inset to titleBar
        val titleBar = view.findViewById<LinearLayout>(R.id.titleBar)
        // Besides applying the top inset, this listener doubles as the only detector for the
        // keyboard being dismissed.
        ViewCompat.setOnApplyWindowInsetsListener(view) { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            titleBar.setPadding(titleBar.paddingLeft, systemBars.top, titleBar.paddingRight, titleBar.paddingBottom)

            // IME hide detection: clear focus from searchEditText
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            if (imeWasVisible && !imeVisible) {
                // The listener is installed before searchEditText is assigned, so an early inset
                // pass must not touch it.
                if (::searchEditText.isInitialized && searchEditText.hasFocus()) searchEditText.clearFocus()
            }
            imeWasVisible = imeVisible

            insets
        }

        // 初始化视图
        recyclerView = view.findViewById(R.id.bookshelfRecyclerView)
        loadingProgress = view.findViewById(R.id.loadingProgress)
        emptyView = view.findViewById(R.id.emptyView)
        tabLayout = view.findViewById(R.id.tabLayout)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)

        // Filter bar views
        filterBar = view.findViewById(R.id.filterBar)
        classFilterText = view.findViewById(R.id.classFilterText)
        sortFilterText = view.findViewById(R.id.sortFilterText)
        filterLoadingProgress = view.findViewById(R.id.filterLoadingProgress)

        // Search bar views
        searchEditText = view.findViewById(R.id.searchEditText)
        searchClearButton = view.findViewById(R.id.searchClearButton)
        emptyTitle = view.findViewById(R.id.emptyTitle)
        emptySubtitle = view.findViewById(R.id.emptySubtitle)
        // Scoped to the view lifecycle, so callbacks stop arriving once the view is destroyed.
        networkRequestUtil = NetworkRequestUtil(viewLifecycleOwner.lifecycleScope, requireContext())
        shelfRepository = BookshelfRepository(requireContext())
        userPrefs = requireContext().getSharedPreferences("user", Context.MODE_PRIVATE)
        // Captured here so the syncAccount in onResume reports a change only if the account
        // switched while the view existed.
        viewSession = ShelfSession.current(requireContext())
        bookmarkManager = BookmarkManager(requireContext())

        recyclerView.layoutManager = LinearLayoutManager(context).apply {
            isItemPrefetchEnabled = false
        }

        bookshelfAdapter = createShelfAdapter()
        historyAdapter = ReadingHistoryAdapter(requireContext(), historyList)

        // The shelf adapter goes first because currentTab starts at 0.
        recyclerView.adapter = bookshelfAdapter

        // 设置滑动删除
        setupSwipeToDelete()

        // 下拉刷新
        swipeRefreshLayout.setOnRefreshListener {
            // Pull-to-refresh forces a reload without the full-screen spinner; on history it also
            // re-arms the one-time idle retry.
            when (currentTab) {
                0 -> loadBookshelf(forceRefresh = true, showLoading = false)
                1 -> {
                    hasIdleEmptyHistoryRetry = false
                    loadReadingHistory(forceRefresh = true, showLoading = false)
                }
            }
        }

        // Filter bar
        setupFilterBar()

        // Search bar
        setupSearchBar()
        
        // Tab切换监听
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                when (tab?.position) {
                    0 -> {
                        currentTab = 0
                        filterBar.visibility = View.VISIBLE
                        recyclerView.adapter = bookshelfAdapter
                        // Rebuilt on each switch; setupSwipeToDelete removes the previous helper
                        // before adding a new one.
                        setupSwipeToDelete()
                        loadBookshelf()
                    }
                    1 -> {
                        currentTab = 1
                        // Leaving the shelf cancels its job; its callback would ignore the result
                        // anyway because currentTab is no longer 0.
                        shelfJob?.cancel()
                        shelfJob = null
                        filterLoadingProgress.visibility = View.GONE
                        filterBar.visibility = View.GONE
                        recyclerView.adapter = historyAdapter
                        setupSwipeToDelete()
                        // First visit loads with the spinner; later visits refresh quietly behind
                        // the existing list.
                        if (!hasLoadedHistory) {
                            loadReadingHistory(forceRefresh = false, showLoading = true)
                        } else {
                            loadReadingHistory(forceRefresh = true, showLoading = false)
                        }
                    }
                }
            }
            
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })

    }

    /**
     * Forces a silent reload of whichever tab is showing; the guard covers calls that arrive
     * before the view exists or after it is gone.
     */
    override fun retryAfterNetworkRecovery() {
        if (!isAdded || view == null || !::bookshelfAdapter.isInitialized) return
        when (currentTab) {
            0 -> loadBookshelf(forceRefresh = true, showLoading = false)
            else -> loadReadingHistory(forceRefresh = true, showLoading = false)
        }
    }

    /**
     * Only for an idle, empty tab: history retries once while bookmarks exist but the list is
     * empty, and the shelf loads only if it never loaded and no job is running.
     */
    override fun retryIfIdleAndEmpty() {
        if (!isAdded || !::networkRequestUtil.isInitialized || !::bookshelfAdapter.isInitialized ||
            !::historyAdapter.isInitialized
        ) return
        when (currentTab) {
            1 -> {
                if (!isHistoryLoading &&
                    !hasIdleEmptyHistoryRetry &&
                    historyList.isEmpty() &&
                    lastHistoryBookmarkCount > 0
                ) {
                    hasIdleEmptyHistoryRetry = true
                    loadReadingHistory(forceRefresh = true, showLoading = true)
                }
            }
            0 -> {
                if (!isResumed || hasLoadedBookshelf) return
                if (shelfJob?.isActive == true) return
                loadBookshelf()
            }
        }
    }

    /**
     * Registering before syncAccount means an account change made while paused is still caught, by
     * the direct check here.
     */
    override fun onResume() {
        super.onResume()
        userPrefs.registerOnSharedPreferenceChangeListener(accountListener)
        syncAccount()
        loadCurrentTab()
    }

    /**
     * Unregistering together with cancelling the job keeps account events and shelf callbacks from
     * reaching a paused fragment.
     */
    override fun onPause() {
        userPrefs.unregisterOnSharedPreferenceChangeListener(accountListener)
        shelfJob?.cancel()
        shelfJob = null
        super.onPause()
    }

    /**
     * Resets flags and lists so a recreated view starts from a clean load; viewSession is
     * reassigned in the next onViewCreated.
     */
    override fun onDestroyView() {
        shelfSnapshot = null
        hasLoadedBookshelf = false
        hasLoadedHistory = false
        isHistoryLoading = false
        currentTab = 0
        bookList.clear()
        historyList.clear()
        super.onDestroyView()
    }

    /**
     * Starts empty and is filled through updateData; tapping a book opens the group-move dialog.
     */
    private fun createShelfAdapter() = BookshelfAdapter(requireContext(), emptyList()) { book ->
        showMoveClassDialog(book)
    }

    /**
     * With history already loaded, this refreshes quietly (forceRefresh true, showLoading false);
     * otherwise it is a first load with the spinner.
     */
    private fun loadCurrentTab() {
        if (!isVisible) return
        if (currentTab == 0) {
            loadBookshelf()
        } else {
            loadReadingHistory(hasLoadedHistory, showLoading = !hasLoadedHistory)
        }
    }

    /**
     * Returns true only when the session changed. The version bump makes in-flight history
     * callbacks for the old account drop their results. The shelf adapter is replaced but attached
     * only when tab 0 is showing, while the history adapter is kept and emptied.
     */
    private fun syncAccount(): Boolean {
        val session = ShelfSession.current(requireContext())
        if (session == viewSession) return false
        viewSession = session
        shelfJob?.cancel()
        shelfJob = null
        shelfSnapshot = null
        bookList.clear()
        historyList.clear()
        historyRequestVersion++
        isHistoryLoading = false
        hasLoadedBookshelf = false
        hasLoadedHistory = false
        bookmarkManager = BookmarkManager(requireContext())
        bookshelfAdapter = createShelfAdapter()
        historyAdapter.updateData(emptyList())
        if (currentTab == 0) recyclerView.adapter = bookshelfAdapter
        return true
    }

    private fun setupFilterBar() {
        updateFilterLabels()

        classFilterText.setOnClickListener {
            LanguagePlatformDialogBuilder(requireContext())
                .setTitle("选择分组")
                .setItems(BookcaseClasses.FILTER_CLASS_NAMES) { _, which ->
                    val newClassid = if (which == 0) -1 else which - 1
                    if (newClassid != currentClassid) {
                        applyBookshelfFilterChange(nextClassid = newClassid)
                    }
                }
                .show()
        }

        sortFilterText.setOnClickListener {
            LanguagePlatformDialogBuilder(requireContext())
                .setTitle("选择排序")
                .setItems(SORT_NAMES) { _, which ->
                    val newSort = SORT_VALUES[which]
                    if (newSort != currentSortorder) {
                        applyBookshelfFilterChange(nextSortorder = newSort)
                    }
                }
                .show()
        }
    }

    /**
     * Each default keeps the other dimension as it is. Before the first shelf load only the labels
     * change, and the new values take effect when updateBookshelfUI runs on arrival.
     */
    private fun applyBookshelfFilterChange(
        nextClassid: Int = currentClassid,
        nextSortorder: String = currentSortorder
    ) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastFilterChangeAtMs < FILTER_CHANGE_THROTTLE_MS) return
        lastFilterChangeAtMs = now
        currentClassid = nextClassid
        currentSortorder = nextSortorder
        updateFilterLabels()
        if (hasLoadedBookshelf) applyBookshelfFilterAndDisplay()
    }

    private fun updateFilterLabels() {
        classFilterText.text = BookcaseClasses.getDisplayName(currentClassid)
        // An unknown sort value falls back to the first label.
        val sortIndex = SORT_VALUES.indexOf(currentSortorder).takeIf { it >= 0 } ?: 0
        sortFilterText.text = SORT_NAMES[sortIndex]
    }

    private fun setupSearchBar() {
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every keystroke re-filters the tab's in-memory list; no request is sent.
            override fun afterTextChanged(s: Editable?) {
                searchQuery = s?.toString() ?: ""
                searchClearButton.visibility = if (searchQuery.isEmpty()) View.GONE else View.VISIBLE
                applyCurrentTabFilter()
            }
        })

        searchClearButton.setOnClickListener {
            searchEditText.setText("")
        }

        // Expand/collapse: hide TabLayout + filterBar when search is focused
        searchEditText.setOnFocusChangeListener { _, hasFocus ->
            setSearchExpanded(hasFocus)
        }

        // Back: collapse + clear focus
        searchEditText.onImeBack = {
            searchEditText.clearFocus()
        }

        // Keyboard search action
        searchEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Consumes the search action and clears focus, which collapses the bar and hides
                // the keyboard through the focus listener.
                searchEditText.clearFocus()
                true
            } else false
        }

        // Touch dismiss: clear focus when tapping RecyclerView
        recyclerView.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            // Always returns false, so the tap still reaches rows and scrolling; it only drops
            // search focus.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                if (e.action == MotionEvent.ACTION_DOWN && searchEditText.hasFocus()) {
                    searchEditText.clearFocus()
                }
                return false
            }
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })
    }

    private fun setSearchExpanded(expanded: Boolean) {
        val root = view as? ViewGroup
        if (root != null) {
            // The list is excluded so the 200 ms layout transition moves only the bars and does
            // not animate every row.
            val transition = AutoTransition().apply {
                duration = 200
                if (this@BookshelfFragment::recyclerView.isInitialized) excludeChildren(recyclerView, true)
            }
            TransitionManager.beginDelayedTransition(root, transition)
        }
        if (expanded) {
            tabLayout.visibility = View.GONE
            filterBar.visibility = View.GONE
        } else {
            tabLayout.visibility = View.VISIBLE
            // The filter bar belongs to the shelf only, so collapsing on history leaves it hidden.
            filterBar.visibility = if (currentTab == 0) View.VISIBLE else View.GONE
            hideKeyboard()
        }
    }

    private fun hideKeyboard() {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(searchEditText.windowToken, 0)
    }

    private fun applyCurrentTabFilter() {
        when (currentTab) {
            0 -> if (hasLoadedBookshelf) applyBookshelfFilterAndDisplay()
            1 -> if (hasLoadedHistory) applyHistoryFilterAndDisplay()
        }
    }

    /**
     * showLoading defaults to the opposite of forceRefresh: normal loads show the spinner, forced
     * refreshes do not.
     */
    private fun loadBookshelf(forceRefresh: Boolean = false, showLoading: Boolean = !forceRefresh) {
        syncAccount()
        val session = viewSession
        if (session == null) {
            // Applies the empty list first so the empty view is visible, then replaces its text
            // with the login prompt.
            updateBookshelfUI()
            emptyTitle.text = "登录后查看书架"
            emptySubtitle.text = "登录后即可查看收藏的书籍"
            return
        }
        // A normal load yields to a running one, while a forced load cancels it and starts over.
        if (shelfJob?.isActive == true && !forceRefresh) return
        shelfJob?.cancel()
        // The spinner is used only before the first successful load; later loads keep the current
        // list on screen.
        if (!hasLoadedBookshelf) showBookshelfLoading(showLoading)
        shelfJob = viewLifecycleOwner.lifecycleScope.launch {
            try {
                shelfRepository.load(session, shelfSnapshot, forceRefresh) { snapshot ->
                    if (currentTab == 0 && ShelfSession.current(requireContext()) == session) {
                        shelfSnapshot = snapshot
                        hasLoadedBookshelf = true
                        bookList.clear(); bookList.addAll(snapshot.books)
                        // On a forced refresh the pull indicator stays until load returns and the
                        // line after the call stops it.
                        updateBookshelfUI(!forceRefresh)
                    }
                }
                if (currentTab == 0) swipeRefreshLayout.isRefreshing = false
            } catch (e: CancellationException) {
                // Rethrown so that cancellation through shelfJob.cancel() is not reported as a
                // load failure.
                throw e
            } catch (e: Exception) {
                // A failure that coincides with an account switch reloads for the new account
                // instead of showing an error.
                if (syncAccount()) return@launch loadCurrentTab()
                if (currentTab == 0) {
                    updateBookshelfUI()
                    // Already loaded data stays visible on failure; only a never-loaded shelf gets
                    // the failure text.
                    if (!hasLoadedBookshelf) {
                        emptyTitle.text = "书架加载失败"
                        emptySubtitle.text = "下拉可重新加载"
                    }
                    ToastUtils.showToast(requireContext(), "加载失败: ${e.message}")
                }
            }
        }
    }

    private fun showBookshelfLoading(showLoading: Boolean) {
        filterLoadingProgress.visibility = if (currentTab == 0 && showLoading) View.VISIBLE else View.GONE
        if (showLoading) {
            loadingProgress.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.GONE
        }
    }

    /**
     * Filters by group and search first, then sorts; "joindate" breaks ties by lastupdate, and
     * "lastvisit" by joindate and then lastupdate, all newest first.
     */
    private fun applyBookshelfFilterAndDisplay() {
        var filtered = bookList.filter { book ->
            (currentClassid == -1 || book.classid == currentClassid) &&
            matchesQuery(book.articlename, book.author)
        }

        when (currentSortorder) {
            "joindate" -> filtered = filtered.sortedWith(
                compareByDescending<BookshelfItem> { it.joindate }.thenByDescending { it.lastupdate }
            )
            "lastvisit" -> filtered = filtered.sortedWith(
                compareByDescending<BookshelfItem> { it.lastvisit }
                    .thenByDescending { it.joindate }
                    .thenByDescending { it.lastupdate }
            )
        }

        bookshelfAdapter.updateData(filtered)

        if (filtered.isEmpty()) {
            // The "no results" text appears only when a non-blank query hides a non-empty shelf; a
            // group that filters everything out gets the generic empty text.
            showEmptyState(isSearchNoResult = searchQuery.isNotBlank() && bookList.isNotEmpty())
        } else {
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    private fun updateBookshelfUI(finishRefresh: Boolean = true) {
        loadingProgress.visibility = View.GONE
        filterLoadingProgress.visibility = View.GONE
        if (finishRefresh) {
            swipeRefreshLayout.isRefreshing = false
        }
        applyBookshelfFilterAndDisplay()
    }

    /**
     * isHistoryLoading blocks overlapping loads outright, even forced ones. A non-forced call
     * after a completed load only re-renders and may trigger the idle retry.
     */
    private fun loadReadingHistory(forceRefresh: Boolean = false, showLoading: Boolean = !forceRefresh) {
        if (isHistoryLoading) return
        if (hasLoadedHistory && !forceRefresh) {
            updateHistoryUI()
            retryIfIdleAndEmpty()
            return
        }

        isHistoryLoading = true
        // This request's version is compared later to discard results that a newer load or an
        // account switch has superseded.
        val requestVersion = ++historyRequestVersion

        if (showLoading) {
            loadingProgress.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.GONE
        }

        val bookmarks = bookmarkManager.getAllBookmarks()
        lastHistoryBookmarkCount = bookmarks.size
        // With no bookmarks the load completes synchronously as an empty, loaded history, and no
        // coroutine is started.
        if (bookmarks.isEmpty()) {
            historyList.clear()
            isHistoryLoading = false
            hasLoadedHistory = true
            swipeRefreshLayout.isRefreshing = false
            loadingProgress.visibility = View.GONE
            applyHistoryFilterAndDisplay()
            return
        }

        // The current shelf, indexed by articleid, is handed to fillHistoryList along with the
        // bookmarks.
        val bookshelfByArticleId = bookList.associateBy { it.articleid }
        // Taken before launch because requireContext() throws once the fragment is detached.
        val appContext = requireContext().applicationContext
        viewLifecycleOwner.lifecycleScope.launch {
            fillHistoryList(requestVersion, appContext, bookmarks, bookshelfByArticleId)
        }
    }

    private fun applyHistoryFilterAndDisplay() {
        val filtered = historyList.filter { matchesQuery(it.articleName, it.author) }
        historyAdapter.updateData(filtered)

        if (filtered.isEmpty()) {
            showEmptyState(isSearchNoResult = searchQuery.isNotBlank() && historyList.isNotEmpty())
        } else {
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Blank queries match everything; otherwise the trimmed, lowercased query is a substring test
     * on name or author, so "  Sword " matches the author "sword master".
     */
    private fun matchesQuery(name: String, author: String): Boolean {
        if (searchQuery.isBlank()) return true
        val query = searchQuery.trim().lowercase()
        return name.lowercase().contains(query) || author.lowercase().contains(query)
    }

    /**
     * Re-sorts historyList in place, newest timestamp first, and marks history as loaded before
     * displaying it.
     */
    internal fun updateHistoryUI() {
        // 新的在前
        val sorted = historyList.sortedByDescending { it.timestamp }
        historyList.clear()
        historyList.addAll(sorted)
        hasLoadedHistory = true

        swipeRefreshLayout.isRefreshing = false
        loadingProgress.visibility = View.GONE

        applyHistoryFilterAndDisplay()
    }

    /**
     * Sends one getNovelInfo request for each item with a positive articleId and a blank poster. A
     * reply is ignored if the fragment is detached, the user left the history tab, or a newer load
     * has started. The bookmark store is updated first, then only the blank fields of the row are
     * filled; the name is also replaced when it starts with "作品 ". The list is re-sorted and
     * redrawn only when the row actually changed.
     */
    internal fun backfillMissingHistoryMetadata(items: List<ReadingHistoryItem>, requestVersion: Int) {
        val missingItems = items.filter { it.articleId > 0 && it.poster.isBlank() }
        for (item in missingItems) {
            networkRequestUtil.getNovelInfo(
                item.articleId,
                false,
                onSuccess = { book ->
                    if (!isAdded || currentTab != 1 || requestVersion != historyRequestVersion) return@getNovelInfo
                    bookmarkManager.saveBookmarkMetadata(
                        articleId = book.articleId,
                        articleName = book.title,
                        author = book.author,
                        poster = book.imageUrl,
                        intro = book.desc
                    )
                    val index = historyList.indexOfFirst { it.articleId == item.articleId }
                    if (index < 0) return@getNovelInfo
                    val current = historyList[index]
                    val updated = current.copy(
                        articleName = current.articleName.takeIf { it.isNotBlank() && !it.startsWith("作品 ") }
                            ?: book.title,
                        author = current.author.ifBlank { book.author },
                        poster = current.poster.ifBlank { book.imageUrl },
                        intro = current.intro.ifBlank { book.desc }
                    )
                    if (updated != current) {
                        historyList[index] = updated
                        updateHistoryUI()
                    }
                },
                onError = { }
            )
        }
    }

    /**
     * Both branches show the empty view and hide the list; only the wording differs.
     */
    private fun showEmptyState(isSearchNoResult: Boolean) {
        emptyView.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        if (isSearchNoResult) {
            emptyTitle.text = "没有找到相关的书籍"
            emptySubtitle.text = "换个关键词试试吧~"
        } else {
            emptyTitle.text = "书架空空如也"
            emptySubtitle.text = "快去书城添加你喜欢的书籍吧~"
        }
    }

    /**
     * The position passed in refers to the adapter's current, filtered list, and the dialog is
     * picked according to the tab showing at swipe time.
     */
    private fun setupSwipeToDelete() {
        swipeHelper?.let {
            recyclerView.removeOnItemTouchListener(it)
        }
        swipeHelper = SwipeActionHelper(recyclerView) { position ->
            if (currentTab == 0) {
                bookshelfAdapter.getItemAt(position)?.let { showDeleteConfirmDialog(it, position) }
            } else if (currentTab == 1) {
                historyAdapter.getItemAt(position)?.let { showDeleteHistoryConfirmDialog(it, position) }
            }
        }
    }
    
    /**
     * Every way of closing the dialog (confirm, cancel, dismiss) slides the swiped row back.
     */
    private fun showDeleteConfirmDialog(book: BookshelfItem, position: Int) {
        LanguagePlatformDialogBuilder(requireContext())
            .setTitle("提示")
            .setMessage("确定要从书架移除《${book.articlename}》吗？")
            .setPositiveButton("确定") { _, _ ->
                deleteBook(book)
                swipeHelper?.closeOpenedItem()
            }
            .setNegativeButton("取消") { _, _ ->
                swipeHelper?.closeOpenedItem()
            }
            .setOnCancelListener {
                swipeHelper?.closeOpenedItem()
            }
            .show()
    }
    
    /**
     * An index in CLASS_NAMES is used directly as a classid; the book's current group is labelled
     * and choosing it does nothing.
     */
    private fun showMoveClassDialog(book: BookshelfItem) {
        val classNames = BookcaseClasses.CLASS_NAMES.mapIndexed { index, name ->
            if (index == book.classid) "$name（当前）" else "移到$name"
        }
        LanguagePlatformDialogBuilder(requireContext())
            .setTitle("移动《${book.articlename}》")
            .setItems(classNames.toTypedArray()) { _, which ->
                if (which != book.classid) {
                    moveBookToClass(book, which)
                }
            }
            .show()
    }

    /**
     * The session is captured at request time, so a reply that arrives after an account switch is
     * ignored; on success the local row is patched instead of reloading the shelf.
     */
    private fun moveBookToClass(book: BookshelfItem, targetClassid: Int) {
        val session = viewSession
        networkRequestUtil.updateBookcaseClass(
            caseid = book.caseid,
            classid = targetClassid,
            onSuccess = { message ->
                if (session != ShelfSession.current(requireContext())) return@updateBookcaseClass
                ToastUtils.showToast(requireContext(), message)
                val index = bookList.indexOfFirst { it.caseid == book.caseid }
                if (index >= 0) bookList[index] = bookList[index].copy(classid = targetClassid)
                if (currentTab == 0) applyBookshelfFilterAndDisplay()
            },
            onError = { e ->
                ToastUtils.showToast(requireContext(), "移动失败: ${e.message}")
            }
        )
    }

    private fun showDeleteHistoryConfirmDialog(history: ReadingHistoryItem, position: Int) {
        LanguagePlatformDialogBuilder(requireContext())
            .setTitle("提示")
            .setMessage("确定要删除《${history.articleName}》的阅读历史吗？")
            .setPositiveButton("确定") { _, _ ->
                deleteHistory(history)
                swipeHelper?.closeOpenedItem()
            }
            .setNegativeButton("取消") { _, _ ->
                swipeHelper?.closeOpenedItem()
            }
            .setOnCancelListener {
                swipeHelper?.closeOpenedItem()
            }
            .show()
    }
    
    /**
     * Removes the entry from the bookmark store and the list. Clearing hasLoadedHistory makes the
     * next non-forced load rebuild the list from the store.
     */
    private fun deleteHistory(history: ReadingHistoryItem) {
        bookmarkManager.deleteBookmark(history.articleId)
        historyList.remove(history)
        applyHistoryFilterAndDisplay()
        hasLoadedHistory = false
        ToastUtils.showToast(requireContext(), "已删除阅读历史")
    }
    
    /**
     * The row is removed locally only after the server confirms, and only if the account is
     * unchanged; matching is by caseid.
     */
    private fun deleteBook(book: BookshelfItem) {
        val session = viewSession
        networkRequestUtil.deleteBookcase(
            caseid = book.caseid,
            onSuccess = { message ->
                if (session != ShelfSession.current(requireContext())) return@deleteBookcase
                ToastUtils.showToast(requireContext(), message)
                bookList.removeAll { it.caseid == book.caseid }
                if (currentTab == 0) applyBookshelfFilterAndDisplay()
            },
            onError = { error ->
                ToastUtils.showToast(requireContext(), "删除失败: ${error.message}")
            }
        )
    }
}
