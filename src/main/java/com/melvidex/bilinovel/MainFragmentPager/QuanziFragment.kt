/*
 * Shows a login-gated community feed split into tabs: a fixed latest tab plus section tabs fetched
 * from the server, with each tab as a ViewPager2 page holding its own post list. Per-tab paging,
 * loading and error state lives in TabPageState objects keyed by category and section id.
 * loadPostsForTab fills a tab's state from a first-page cache or from the API, then notifies the
 * pager adapter, whose page holders push the posts into a QuanziPostAdapter. Requests capture the
 * session token and search keyword at launch, and their results are dropped when either has
 * changed or the tab's state object was replaced. Work triggered while the pager is dragged or
 * settling is queued and flushed once it is idle, and throttled timers retry empty or failed
 * loads.
 */
package com.melvidex.bilinovel.MainFragmentPager

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BaseResponse
import com.melvidex.bilinovel.http.Service.BookApiService
import com.melvidex.bilinovel.utlis.BackAwareEditText
import com.melvidex.bilinovel.utlis.ForumEmojiRenderer
import com.melvidex.bilinovel.utlis.ForumTextFormatter
import com.melvidex.bilinovel.utlis.HorizontalAwareSwipeRefreshLayout
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.UserLevelUi
import com.melvidex.bilinovel.utlis.loadUserAvatar
import com.melvidex.bilinovel.utlis.loadWithReferer
import com.melvidex.bilinovel.utlis.pauseImageLoadsWhileScrolling
import com.melvidex.bilinovel.utlis.prewarmRecycledPool
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lifecycle callbacks, pager and tab listeners, and coroutines launched on the view lifecycle
 * scope drive all loading. View fields are lateinit and bound in onViewCreated, so methods that
 * touch them must not run before it.
 */
class QuanziFragment : Fragment(R.layout.fragment_quanzi), AutoRetryableTab {

    /**
     * One tab in the strip. The latest tab has a null sectionId, while section tabs use the
     * server's section id. Category and sectionId together form the key used for state lookup and
     * for keeping the selection across re-renders.
     */
    data class CircleTab(
        val title: String,
        val category: String,
        val sectionId: Int?
    )

    /**
     * Mutable paging state for one tab. posts is the source list that page holders copy from.
     * currentPage is the last page requested and totalPages the count reported by the server, so
     * another page is fetched only while currentPage < totalPages. hasLoadedOnce and
     * lastLoadFailed together decide whether ensureTabLoaded fetches again, and
     * lastIdleEmptyRetryAtMs throttles retryIfIdleAndEmpty per tab.
     */
    data class TabPageState(
        val tab: CircleTab,
        val posts: MutableList<CircleFeedItem> = mutableListOf(),
        var currentPage: Int = 1,
        var totalPages: Int = 1,
        var isLoading: Boolean = false,
        var hasLoadedOnce: Boolean = false,
        var lastLoadFailed: Boolean = false,
        var lastIdleEmptyRetryAtMs: Long = 0L,
        var emptyMessage: String = "暂时没有内容"
    )

    companion object {
        private const val CATEGORY_LATEST = "latest"
        private const val CATEGORY_SECTION = "section"
        /**
         * Minimum gap between idle retries of the same empty tab, and also the delay before a
         * scheduled idle retry runs, in elapsed-realtime milliseconds.
         */
        private const val IDLE_EMPTY_RETRY_INTERVAL_MS = 8000L
        /**
         * Minimum gap between section-list fetch attempts, measured from the start of the previous
         * attempt.
         */
        private const val SECTION_RETRY_INTERVAL_MS = 8000L
    }

    private lateinit var tabLayout: TabLayout
    private lateinit var swipeRefreshLayout: HorizontalAwareSwipeRefreshLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var headerView: View
    private lateinit var searchBar: LinearLayout
    private lateinit var searchEditText: BackAwareEditText
    private lateinit var searchSubmitButton: ImageView
    private lateinit var searchClearButton: ImageView
    private lateinit var loadingView: ProgressBar
    private lateinit var publishButton: FloatingActionButton

    /**
     * Created on first use, so the Retrofit service is only built once a request is made.
     */
    internal val apiService: BookApiService by lazy {
        RetrofitClient.getInstance().create(BookApiService::class.java)
    }

    private lateinit var tabPagerAdapter: QuanziTabPagerAdapter

    /**
     * Tabs currently shown, in pager order. Adapter positions index into this list, so it must
     * only change inside renderTabs, which notifies the adapter and rebuilds the tab mediator.
     */
    private val circleTabs = mutableListOf<CircleTab>()
    /**
     * Per-tab state keyed by tabKey. Entries outlive re-renders of the tab list, so loaded posts
     * survive when sections arrive. The map is cleared on a session change and on a search reset.
     */
    private val tabPageStates = linkedMapOf<String, TabPageState>()
    /**
     * Category and section of the selected tab, used by renderTabs to keep the same tab selected
     * after the tab list is replaced.
     */
    private var currentCategory: String = CATEGORY_LATEST
    private var currentSectionId: Int? = null
    /**
     * Tab indices waiting for ensureTabLoaded. The set keeps insertion order and holds no
     * duplicates, and it is flushed when the pager becomes idle.
     */
    private val pendingTabLoads = linkedSetOf<Int>()
    /**
     * Tab indices whose posts changed while the pager was moving; their posts must be re-pushed to
     * the page holder on the next flush.
     */
    private val pendingContentChanges = linkedSetOf<Int>()
    private var tabLayoutMediator: TabLayoutMediator? = null
    /**
     * Formatted post bodies keyed by trimmed raw text, holding up to 256 entries. It is shared by
     * every page's post adapter and emptied on a session change.
     */
    private val formattedContentCache = LruCache<String, CharSequence>(256)

    private var isSearchExpanded = false
    private var isLoadingSections = false
    private var hasLoadedSections = false
    /**
     * True while renderTabs swaps the tab list, so pager and tab callbacks fired by that swap are
     * ignored.
     */
    private var isRenderingTabs = false
    /**
     * IME visibility from the previous insets pass, used to notice when the keyboard is hidden.
     */
    private var imeWasVisible = false
    /**
     * Keeps at most one delayed idle retry posted at a time.
     */
    private var idleRetryPosted = false
    private var searchBarNormalTopMargin = 0
    private var activeSearchQuery = ""
    /**
     * Token the current state was loaded for. A different token in SharedPreferences makes
     * syncSessionAccess wipe all state.
     */
    private var activeSessionToken: String? = null
    private var hasTriggeredInitialLoad = false
    private var lastSectionRetryAtMs = 0L
    /**
     * Last seen edit revision of the shared feed cache; a mismatch in onResume forces the tabs to
     * reload.
     */
    private var seenContentEditRevision = CommunityFeedCacheStore.contentEditRevision

    internal val pageSize = 10
    /**
     * Last pager scroll state, mirrored from onPageScrollStateChanged so that loads and content
     * updates can wait until it is IDLE.
     */
    private var viewPagerScrollState = RecyclerView.SCROLL_STATE_IDLE

    /**
     * Registered at construction, since activity result launchers must exist before the fragment
     * is created. On RESULT_OK from the publish screen, sections are fetched again and the visible
     * tab is force-refreshed so the new post appears.
     */
    private val publishLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            loadSections()
            refreshCurrentTab(forceRefresh = true)
        }
    }

    /**
     * Adds the status bar height to the header's top padding and watches the keyboard. The base
     * paddings are read once, before the listener, so each inset pass adds the status bar to the
     * same base instead of stacking it. For example, a 24px base and a 63px status bar give a top
     * padding of 87px on every pass.
     */
    private fun applyStatusBarInset() {
        val basePaddingTop = headerView.paddingTop
        val basePaddingLeft = headerView.paddingLeft
        val basePaddingRight = headerView.paddingRight
        val basePaddingBottom = headerView.paddingBottom

        ViewCompat.setOnApplyWindowInsetsListener(headerView) { view, insets ->
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            view.setPadding(
                basePaddingLeft,
                basePaddingTop + statusBars.top,
                basePaddingRight,
                basePaddingBottom
            )
            // The compact header height includes the header's top padding, so it is recomputed
            // once that padding changes.
            if (isSearchExpanded) {
                updateSearchHeaderHeight(expanded = true)
            }
            val imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            // When the keyboard goes from visible to hidden while the search field has focus,
            // focus is dropped, and through the focus listener this collapses the search header.
            if (imeWasVisible && !imeVisible && ::searchEditText.isInitialized && searchEditText.hasFocus()) {
                searchEditText.clearFocus()
            }
            imeWasVisible = imeVisible
            insets
        }
        // Requests an insets pass now, so the padding applies without waiting for the next layout
        // change.
        ViewCompat.requestApplyInsets(headerView)
    }

    /**
     * Does nothing unless the search field holds focus. Otherwise it drops focus, which collapses
     * the search header, and hides the keyboard.
     */
    internal fun clearSearchFocus() {
        if (!searchEditText.hasFocus()) {
            return
        }
        searchEditText.clearFocus()
        hideKeyboard()
    }

    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    /**
     * The pager pauses Glide while it is dragged, so requests are resumed here in case the view is
     * torn down mid-drag. runCatching keeps any exception from Glide.with out of teardown. The
     * mediator is detached and dropped because it holds the old TabLayout and ViewPager2.
     */
    override fun onDestroyView() {
        runCatching {
            Glide.with(this).resumeRequests()
        }
        tabLayoutMediator?.detach()
        tabLayoutMediator = null
        super.onDestroyView()
    }

    /**
     * The order matters. First the session check runs and may wipe all state. Then a changed
     * content-edit revision rebuilds the states and reloads. Next the first load starts if it is
     * still pending, and finally an idle retry is posted for an empty tab.
     */
    override fun onResume() {
        super.onResume()
        // With no token the view stays invisible and nothing loads.
        if (!syncSessionAccess()) {
            return
        }
        if (seenContentEditRevision != CommunityFeedCacheStore.contentEditRevision) {
            seenContentEditRevision = CommunityFeedCacheStore.contentEditRevision
            // Before the first load there is nothing stale to replace, so the revision is only
            // recorded.
            if (hasTriggeredInitialLoad) {
                resetTabStatesForSearch()
                refreshCurrentTab(forceRefresh = true)
            }
        }
        maybeLoadInitialData()
        if (hasTriggeredInitialLoad) {
            // Posted so it runs after this resume pass. If the initial load has just started, the
            // tab is loading and the retry returns.
            view?.post { retryIfIdleAndEmpty() }
        }
    }

    /**
     * View fields are looked up first because every setup step uses them. setupViewPager must run
     * before renderTabs, since renderTabs notifies tabPagerAdapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        tabLayout = view.findViewById(R.id.quanziTabLayout)
        swipeRefreshLayout = view.findViewById(R.id.quanziSwipeRefresh)
        viewPager = view.findViewById(R.id.quanziViewPager)
        headerView = view.findViewById(R.id.quanziHeader)
        searchBar = view.findViewById(R.id.quanziSearchBar)
        searchEditText = view.findViewById(R.id.quanziSearchEditText)
        searchSubmitButton = view.findViewById(R.id.quanziSearchSubmit)
        searchClearButton = view.findViewById(R.id.quanziSearchClear)
        loadingView = view.findViewById(R.id.quanziLoading)
        publishButton = view.findViewById(R.id.fabCirclePublish)

        applyStatusBarInset()
        setupViewPager()
        setupSearch()
        setupRefresh()
        setupPublish()
        // Without a token the content is hidden but keeps its layout space.
        view.visibility = if (currentSessionToken() != null) View.VISIBLE else View.INVISIBLE
        // circleTabs outlives the view, so a recreated view shows the sections loaded earlier. An
        // empty list falls back to the latest tab alone.
        renderTabs(if (circleTabs.isEmpty()) defaultTabs() else circleTabs)
        // During the first creation the fragment is not yet resumed, so this call returns and the
        // load starts from onResume.
        maybeLoadInitialData()
    }

    /**
     * Retries the section list if its throttle allows, and force-reloads the visible tab whatever
     * it currently holds.
     */
    override fun retryAfterNetworkRecovery() {
        if (isAdded && view != null && currentSessionToken() != null) {
            retrySectionsIfNeeded()
            refreshTab(viewPager.currentItem, forceRefresh = true)
        }
    }

    /**
     * Reloads the visible tab only when it holds no posts and is not loading, and at most once per
     * IDLE_EMPTY_RETRY_INTERVAL_MS for each tab. It also retries sections, subject to their own
     * throttle.
     */
    override fun retryIfIdleAndEmpty() {
        if (!isAdded || view == null || currentSessionToken() == null) {
            return
        }
        retrySectionsIfNeeded()
        val tabIndex = viewPager.currentItem
        val state = stateForTabIndex(tabIndex) ?: return
        if (state.isLoading || state.posts.isNotEmpty()) {
            return
        }
        val now = SystemClock.elapsedRealtime()
        // If the last retry was at 10_000 ms, a call at 15_000 ms returns (5_000 < 8_000) and a
        // call at 18_000 ms proceeds. The initial value of 0 lets the first retry through once
        // elapsed realtime is past 8 seconds.
        if (now - state.lastIdleEmptyRetryAtMs < IDLE_EMPTY_RETRY_INTERVAL_MS) {
            return
        }
        state.lastIdleEmptyRetryAtMs = now
        // Marks the initial load as done, so maybeLoadInitialData does not start a second one.
        hasTriggeredInitialLoad = true
        refreshTab(tabIndex, forceRefresh = true)
    }

    /**
     * A blank or missing token counts as logged out, and null is returned while the fragment has
     * no context.
     */
    private fun currentSessionToken(): String? {
        val context = context ?: return null
        val sharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE) ?: return null
        return sharedPreferences.getString("token", null)?.takeIf { it.isNotBlank() }
    }

    /**
     * Shows the view only when logged in and returns whether a token exists. When the token
     * differs from activeSessionToken, all per-session state is discarded: states, pending loads,
     * formatted text, protected entries of the shared cache and progress indicators. The tab list
     * then falls back to the latest tab. Because activeSessionToken starts null, the first call
     * that finds a token also counts as a change.
     */
    private fun syncSessionAccess(): Boolean {
        val sessionToken = currentSessionToken()
        view?.visibility = if (sessionToken != null) View.VISIBLE else View.INVISIBLE
        if (sessionToken != activeSessionToken) {
            activeSessionToken = sessionToken
            hasTriggeredInitialLoad = false
            hasLoadedSections = false
            isLoadingSections = false
            pendingTabLoads.clear()
            tabPageStates.clear()
            formattedContentCache.evictAll()
            // In-flight coroutines are not cancelled here. Each compares its captured token with
            // the current one and drops its results on a mismatch.
            CommunityFeedCacheStore.clearProtectedContent()
            loadingView.visibility = View.GONE
            swipeRefreshLayout.isRefreshing = false
            renderTabs(defaultTabs())
        }
        return sessionToken != null
    }

    /**
     * Starts sections and the visible tab once per session, and only while the fragment is resumed
     * and visible, so a hidden fragment does not load. syncSessionAccess clears
     * hasTriggeredInitialLoad, which lets a new session load again.
     */
    private fun maybeLoadInitialData() {
        if (currentSessionToken() == null || hasTriggeredInitialLoad || !isResumed || !isVisible) {
            return
        }
        hasTriggeredInitialLoad = true
        loadSections()
        ensureTabLoaded(viewPager.currentItem)
    }

    /**
     * The latest tab always comes first, and section tabs are appended after it.
     */
    private fun defaultTabs(): List<CircleTab> {
        return listOf(
            CircleTab(title = "最新", category = CATEGORY_LATEST, sectionId = null)
        )
    }

    /**
     * The scroll state is mirrored into viewPagerScrollState. Glide requests pause while the pager
     * drags or settles. When the pager becomes idle they resume and pending tab loads are flushed.
     */
    private fun setupViewPager() {
        tabPagerAdapter = QuanziTabPagerAdapter()
        viewPager.adapter = tabPagerAdapter
        // Keeps one neighbouring page bound on each side.
        viewPager.offscreenPageLimit = 1
        // ViewPager2's first child is its internal RecyclerView. Its item animator is removed,
        // overscroll glow is disabled and two pages are cached. The safe cast means a missing
        // child just skips this tuning.
        viewPager.post {
            val recyclerView = viewPager.getChildAt(0) as? RecyclerView
            recyclerView?.itemAnimator = null
            recyclerView?.overScrollMode = View.OVER_SCROLL_NEVER
            recyclerView?.setItemViewCacheSize(2)
        }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrollStateChanged(state: Int) {
                viewPagerScrollState = state
                val glide = runCatching { Glide.with(this@QuanziFragment) }.getOrNull()
                when (state) {
                    RecyclerView.SCROLL_STATE_IDLE -> {
                        glide?.resumeRequests()
                        flushPendingTabLoads()
                    }
                    RecyclerView.SCROLL_STATE_DRAGGING,
                    RecyclerView.SCROLL_STATE_SETTLING -> {
                        glide?.pauseRequests()
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                // renderTabs selects its target page itself and schedules the load, so selections
                // caused by that swap are ignored here.
                if (isRenderingTabs) {
                    return
                }
                // The selection is recorded first, so a later renderTabs keeps this tab selected.
                syncCurrentTabFromPosition(position)
                scheduleEnsureTabLoaded(position)
            }
        })
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) = Unit

            override fun onTabUnselected(tab: TabLayout.Tab?) = Unit

            // Tapping the already selected tab scrolls its list to the top and force-refreshes it.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                if (isRenderingTabs || tab == null) {
                    return
                }
                val position = tab.position
                tabPagerAdapter.scrollTabToTop(position)
                refreshTab(position, forceRefresh = true)
            }
        })
    }

    /**
     * The header expands while the search field has focus and collapses when focus is lost. The
     * button and the IME search action both pass the raw text to submitSearch, which trims it.
     */
    private fun setupSearch() {
        searchBarNormalTopMargin = (searchBar.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
        searchBar.setOnClickListener {
            searchEditText.requestFocus()
            showKeyboard()
        }
        searchSubmitButton.setOnClickListener {
            submitSearch(searchEditText.text?.toString().orEmpty())
        }
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString().orEmpty()
                searchClearButton.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
                // Clearing the text while a search is active submits an empty query, which
                // restores the unfiltered feed without pressing search.
                if (text.isBlank() && activeSearchQuery.isNotBlank()) {
                    submitSearch("")
                }
            }
        })
        searchEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                submitSearch(searchEditText.text?.toString().orEmpty())
                true
            } else {
                false
            }
        }
        // Pressing back while the keyboard is up drops focus, which collapses the search header
        // through the focus listener.
        searchEditText.onImeBack = {
            searchEditText.clearFocus()
        }
        searchEditText.setOnFocusChangeListener { _, hasFocus ->
            setSearchExpanded(hasFocus)
        }
        // Setting empty text triggers afterTextChanged, so clearing also ends any active search.
        searchClearButton.setOnClickListener {
            searchEditText.setText("")
        }
    }

    /**
     * Pull-to-refresh force-reloads the visible tab.
     */
    private fun setupRefresh() {
        swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(requireContext(), R.color.circle_accent)
        )
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(requireContext(), R.color.circle_surface)
        )
        // Returning true means the child can still scroll up, which blocks the pull gesture. The
        // pull is blocked while the pager is moving or while the visible page's list is not at its
        // top. isAtTop returns false for a page without a bound holder, so refresh is blocked in
        // that case too.
        swipeRefreshLayout.setOnChildScrollUpCallback { _, _ ->
            viewPager.scrollState != ViewPager2.SCROLL_STATE_IDLE ||
                !tabPagerAdapter.isAtTop(viewPager.currentItem)
        }
        swipeRefreshLayout.setOnRefreshListener {
            refreshCurrentTab(forceRefresh = true)
        }
    }

    private fun setupPublish() {
        publishButton.setOnClickListener {
            val tab = circleTabs.getOrNull(viewPager.currentItem) ?: return@setOnClickListener
            // The latest tab has no section, so both the section id and the name go out as null.
            // Section tabs pass their id and title.
            val sectionName = tab.sectionId?.let { tab.title }
            val intent = CirclePublishActivity.createIntent(
                context = requireContext(),
                sectionId = tab.sectionId,
                sectionName = sectionName
            )
            publishLauncher.launch(intent)
        }
    }

    /**
     * Replaces the tab list and keeps the previously selected tab, matched by category and
     * sectionId, or falls back to index 0. Existing per-tab states are kept, so loaded posts are
     * not lost. For example, with section 5 selected and new tabs [latest, section 3, section 5],
     * the target index is 2.
     */
    private fun renderTabs(nextTabs: List<CircleTab>) {
        // Copied, since the caller may pass circleTabs itself, which is cleared below
        val resolvedTabs = nextTabs.ifEmpty { defaultTabs() }.toList()
        val targetIndex = resolvedTabs.indexOfFirst {
            it.category == currentCategory && it.sectionId == currentSectionId
        }.takeIf { it >= 0 } ?: 0
        val currentTab = resolvedTabs[targetIndex]
        currentCategory = currentTab.category
        currentSectionId = currentTab.sectionId
        // Only missing states are created, and new ones take the empty message for the current
        // search.
        resolvedTabs.forEach { tab ->
            tabPageStates.getOrPut(tabKey(tab)) { TabPageState(tab = tab, emptyMessage = emptyMessageForSearch()) }
        }
        // The flag covers the adapter notify, the mediator attach and setCurrentItem, all of which
        // can fire page or tab callbacks.
        isRenderingTabs = true
        circleTabs.clear()
        circleTabs.addAll(resolvedTabs)
        tabPagerAdapter.notifyDataSetChanged()
        tabLayoutMediator?.detach()
        // The mediator is rebuilt for each new list. Each tab stores its CircleTab in its tag.
        tabLayoutMediator = TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = circleTabs[position].title
            tab.tag = circleTabs[position]
        }.also { it.attach() }
        // Switching without animation avoids scrolling through the pages in between.
        if (viewPager.currentItem != targetIndex) {
            viewPager.setCurrentItem(targetIndex, false)
        }
        isRenderingTabs = false
        // The target page is loaded after the flag is cleared. If the pager is still moving, the
        // load waits until it is idle.
        scheduleEnsureTabLoaded(targetIndex)
    }

    /**
     * Fetches the section list and rebuilds the tabs from it. Only one fetch runs at a time, and
     * the token captured before launch protects the result against a session change.
     */
    private fun loadSections() {
        val sessionToken = currentSessionToken() ?: return
        if (isLoadingSections) {
            return
        }
        isLoadingSections = true
        // The retry throttle counts from the start of this attempt.
        lastSectionRetryAtMs = SystemClock.elapsedRealtime()
        // Runs in the view lifecycle scope, so it is cancelled when the view is destroyed. The
        // request itself runs on the IO dispatcher.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    apiService.getCircleSections()
                }
                if (!isAdded || view == null || sessionToken != currentSessionToken()) {
                    return@launch
                }
                // An auth failure clears the login and resets state, so nothing else is done with
                // this response.
                if (handleReadAuthFailure(response.body()?.code)) {
                    return@launch
                }
                if (response.isSuccessful && response.body()?.code == 200) {
                    // Sections with a null or blank name are skipped.
                    val sections = response.body()?.data.orEmpty()
                        .mapNotNull { section ->
                            section.sectionName?.takeIf { it.isNotBlank() }?.let {
                                CircleTab(
                                    title = it,
                                    category = CATEGORY_SECTION,
                                    sectionId = section.sectionId
                                )
                            }
                        }
                    // An empty but successful list still counts as not loaded, so
                    // retrySectionsIfNeeded may fetch again and an idle retry is scheduled.
                    hasLoadedSections = sections.isNotEmpty()
                    renderTabs(defaultTabs() + sections)
                    if (!hasLoadedSections) {
                        scheduleIdleRetry()
                    }
                } else {
                    hasLoadedSections = false
                    // On an HTTP or code failure the current tabs are kept, or the latest tab
                    // alone if there are none.
                    renderTabs(circleTabs.ifEmpty { defaultTabs() })
                    scheduleIdleRetry()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown because the generic Exception handler below would
                // otherwise catch it.
                throw e
            } catch (_: Exception) {
                if (!isAdded || view == null || sessionToken != currentSessionToken()) {
                    return@launch
                }
                hasLoadedSections = false
                // Any other exception resets the strip to the latest tab alone.
                renderTabs(defaultTabs())
                scheduleIdleRetry()
            } finally {
                // If the session changed, syncSessionAccess has already reset the flag and a new
                // session's fetch may be running. Clearing the flag here would then allow a second
                // concurrent fetch.
                if (sessionToken == currentSessionToken()) {
                    isLoadingSections = false
                }
            }
        }
    }

    /**
     * Fetches sections again only when they are missing, no fetch is running, and
     * SECTION_RETRY_INTERVAL_MS has passed since the last attempt began. For example, an attempt
     * at 20_000 ms blocks retries until 28_000 ms.
     */
    private fun retrySectionsIfNeeded() {
        if (hasLoadedSections || isLoadingSections) {
            return
        }
        if (SystemClock.elapsedRealtime() - lastSectionRetryAtMs < SECTION_RETRY_INTERVAL_MS) {
            return
        }
        loadSections()
    }

    /**
     * Posts one delayed retryIfIdleAndEmpty on the view, and further calls are ignored while it is
     * pending. The flag is cleared when the callback runs, and the retry itself runs only if the
     * fragment is then resumed and visible.
     */
    private fun scheduleIdleRetry() {
        if (idleRetryPosted || !isAdded || view == null) {
            return
        }
        idleRetryPosted = true
        view?.postDelayed({
            idleRetryPosted = false
            if (isAdded && view != null && isResumed && isVisible) {
                retryIfIdleAndEmpty()
            }
        }, IDLE_EMPTY_RETRY_INTERVAL_MS)
    }

    /**
     * Picks the default empty message when there is no search and the no-results message when
     * there is one.
     */
    private fun emptyMessageForSearch(): String {
        return if (activeSearchQuery.isBlank()) "暂时没有内容" else "没有找到相关帖子"
    }

    /**
     * Replaces every tab's state with a fresh object, dropping posts and paging. In-flight loads
     * compare their state by identity, so their responses are then ignored. Pages are rebound
     * afterwards.
     */
    private fun resetTabStatesForSearch() {
        tabPageStates.clear()
        circleTabs.forEach { tab ->
            tabPageStates[tabKey(tab)] = TabPageState(tab = tab, emptyMessage = emptyMessageForSearch())
        }
        tabPagerAdapter.notifyDataSetChanged()
    }

    private fun refreshCurrentTab(forceRefresh: Boolean = false) {
        refreshTab(viewPager.currentItem, forceRefresh)
    }

    /**
     * Resets paging to the first page and loads it. Without forceRefresh the cached first page may
     * be used.
     */
    private fun refreshTab(tabIndex: Int, forceRefresh: Boolean = false) {
        val state = stateForTabIndex(tabIndex) ?: return
        state.currentPage = 1
        state.totalPages = 1
        loadPostsForTab(tabIndex, refresh = forceRefresh, forceRefresh = forceRefresh)
    }

    /**
     * Loads only when the tab has no posts, is not loading, and has either never loaded or last
     * failed. A successful empty load is not repeated; only its empty state is refreshed.
     */
    private fun ensureTabLoaded(tabIndex: Int) {
        val state = stateForTabIndex(tabIndex) ?: return
        if (state.posts.isNotEmpty() || state.isLoading) {
            updatePageEmptyState(tabIndex)
            return
        }
        if (state.hasLoadedOnce && !state.lastLoadFailed) {
            updatePageEmptyState(tabIndex)
            return
        }
        loadPostsForTab(tabIndex)
    }

    /**
     * Indices outside the tab list are ignored. The index is queued and runs now if the pager is
     * idle, otherwise when onPageScrollStateChanged reports idle.
     */
    private fun scheduleEnsureTabLoaded(tabIndex: Int) {
        if (tabIndex !in circleTabs.indices) {
            return
        }
        pendingTabLoads += tabIndex
        if (viewPagerScrollState == RecyclerView.SCROLL_STATE_IDLE) {
            flushPendingTabLoads()
        }
    }

    /**
     * Returns early only when pendingTabLoads is empty. notifyTabContentChanged always queues into
     * both sets together, so changed pages are never left behind.
     */
    private fun flushPendingTabLoads() {
        if (pendingTabLoads.isEmpty()) {
            return
        }
        // Both queues are copied and cleared before any work starts, since ensureTabLoaded can
        // queue further indices.
        val pending = pendingTabLoads.toList()
        pendingTabLoads.clear()
        val changed = pendingContentChanges.toList()
        pendingContentChanges.clear()
        for (tabIndex in changed) {
            tabPagerAdapter.notifyPageChanged(tabIndex)
        }
        for (tabIndex in pending) {
            ensureTabLoaded(tabIndex)
        }
    }

    private fun notifyTabContentChanged(
        tabIndex: Int,
        appendStart: Int? = null,
        appendedPosts: List<CircleFeedItem> = emptyList()
    ) {
        // While the pager is being dragged or settling, updates for tabs other than the current
        // one are queued. Their posts are pushed to the page, then `ensureTabLoaded` runs, once
        // the pager is idle.
        if (viewPagerScrollState != RecyclerView.SCROLL_STATE_IDLE && tabIndex != viewPager.currentItem) {
            pendingContentChanges += tabIndex
            pendingTabLoads += tabIndex
            return
        }
        // An append with new posts inserts only the added range into the page. Every other change
        // replaces the page's posts.
        if (appendStart != null && appendedPosts.isNotEmpty()) {
            tabPagerAdapter.notifyPostsAppended(tabIndex, appendStart, appendedPosts)
            return
        }
        tabPagerAdapter.notifyPageChanged(tabIndex)
    }

    /**
     * Loads one page for a tab, either from the first-page cache or from the API. refresh restarts
     * at page 1, while forceRefresh also bypasses the cache and can interrupt a running load.
     * Otherwise the page fetched is state.currentPage, which the scroll listener increments before
     * calling. Results are applied only while the session, the state object and the keyword are
     * still those captured at launch.
     */
    internal fun loadPostsForTab(tabIndex: Int, refresh: Boolean = false, forceRefresh: Boolean = refresh) {
        val sessionToken = currentSessionToken() ?: return
        val tab = circleTabs.getOrNull(tabIndex) ?: return
        // Unlike stateForTabIndex, a state created here has the default empty message.
        val current = tabPageStates.getOrPut(tabKey(tab)) { TabPageState(tab = tab) }
        // Without forceRefresh, a second request is never started for a tab that is already
        // loading.
        if (current.isLoading && !forceRefresh) {
            return
        }
        // A forced reload during a load swaps in a copy of the state, so that load is dropped as
        // stale.
        val state = if (current.isLoading) {
            current.copy(posts = current.posts.toMutableList(), isLoading = false).also { tabPageStates[tabKey(tab)] = it }
        } else {
            current
        }
        // The shared list cache is invalidated only for the visible tab and only when there is no
        // search. Keyword results are never cached.
        if (refresh || forceRefresh) {
            if (tabIndex == viewPager.currentItem && activeSearchQuery.isBlank()) {
                CommunityFeedCacheStore.invalidateCircleLists()
            }
            state.currentPage = 1
            state.totalPages = 1
        }

        val requestPage = state.currentPage
        val requestKeyword = activeSearchQuery
        // The cache is read only for an unfiltered, non-forced first page. On a hit the posts are
        // shown and the method returns without a request or a loading indicator.
        if (requestPage == 1 && !forceRefresh && requestKeyword.isBlank()) {
            CommunityFeedCacheStore.getCircleList(
                category = tab.category,
                sectionId = tab.sectionId,
                page = 1
            )?.let { cachedList ->
                state.totalPages = cachedList.totalPages.coerceAtLeast(1)
                state.hasLoadedOnce = true
                state.lastLoadFailed = false
                if (cachedList.items.isEmpty()) {
                    state.emptyMessage = "暂时没有内容"
                }
                state.posts.clear()
                state.posts.addAll(cachedList.items)
                notifyTabContentChanged(tabIndex)
                updatePageEmptyState(tabIndex)
                return
            }
        }

        // Set before launch so that later triggers skip this tab. While loading, the page keeps
        // its list visible, because the empty view needs isLoading to be false.
        state.isLoading = true
        updatePageEmptyState(tabIndex)

        // The centre spinner is used only for first pages of the visible tab. Pull-to-refresh has
        // its own indicator, and later pages show none.
        if (requestPage == 1 && !swipeRefreshLayout.isRefreshing && tabIndex == viewPager.currentItem) {
            loadingView.visibility = View.VISIBLE
        }

        // The page, keyword and token were captured before launch, so a change while waiting can
        // be detected.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    loadFeedResponse(tab, requestPage, requestKeyword)
                }
                // If the fragment has lost its view or the session changed, nothing is touched,
                // including isLoading. A session change has already cleared the states through
                // syncSessionAccess.
                if (!isAdded || view == null || sessionToken != currentSessionToken()) {
                    return@launch
                }
                val body = response.body()
                if (handleReadAuthFailure(body?.code)) {
                    return@launch
                }
                // A stale load leaves everything alone. Its state object is no longer in the map,
                // or the keyword it fetched for is no longer active.
                if (isStaleFeedLoad(tabIndex, state, requestKeyword)) {
                    return@launch
                }
                state.isLoading = false
                if (tabIndex == viewPager.currentItem) {
                    loadingView.visibility = View.GONE
                    swipeRefreshLayout.isRefreshing = false
                }

                if (response.isSuccessful) {
                    if (body?.code == 200) {
                        val data = body.data
                        val newPosts = data?.list.orEmpty()
                        // The page count never drops below the page just loaded, and a missing
                        // count ends paging. For example, requesting page 3 when the server
                        // reports 2 pages gives totalPages 3, so currentPage < totalPages is false
                        // and no further page is fetched.
                        state.totalPages = data?.pages?.coerceAtLeast(requestPage) ?: requestPage

                        if (requestPage == 1) {
                            state.hasLoadedOnce = true
                            state.lastLoadFailed = false
                            // Only unfiltered first pages go into the shared cache, under the
                            // tab's category and section.
                            if (requestKeyword.isBlank()) {
                                CommunityFeedCacheStore.putCircleList(
                                    category = tab.category,
                                    sectionId = tab.sectionId,
                                    page = 1,
                                    items = newPosts,
                                    totalPages = state.totalPages
                                )
                            }
                            state.posts.clear()
                            state.posts.addAll(newPosts)
                            if (newPosts.isEmpty()) {
                                state.emptyMessage = emptyMessageForSearch()
                            }
                            notifyTabContentChanged(tabIndex)
                        } else {
                            // Later pages are appended after dropping posts already shown, keyed
                            // by topicId or by id when topicId is null. Because add returns false
                            // for a repeat, duplicates inside the new page are dropped too. For
                            // example, with ids [1,2] shown and [2,3,3] received, only [3] is
                            // appended. If every post repeats, nothing is notified.
                            val appendStart = state.posts.size
                            val seenIds = state.posts.mapTo(mutableSetOf()) { it.topicId ?: it.id.toLong() }
                            val filteredPosts = newPosts.filter { seenIds.add(it.topicId ?: it.id.toLong()) }
                            if (filteredPosts.isNotEmpty()) {
                                state.posts.addAll(filteredPosts)
                                notifyTabContentChanged(tabIndex, appendStart, filteredPosts)
                            }
                        }
                        updatePageEmptyState(tabIndex)
                    } else {
                        // A non-200 code inside a successful HTTP response shows the server's
                        // message when present.
                        handleLoadError(tabIndex, state, body?.message ?: "加载失败", requestPage)
                    }
                } else {
                    handleLoadError(tabIndex, state, "网络错误", requestPage)
                }
            } catch (e: CancellationException) {
                // The flag is cleared before rethrowing because the state survives in
                // tabPageStates and may be used by a later view.
                state.isLoading = false
                throw e
            } catch (e: Exception) {
                state.isLoading = false
                // Uses the same guards as the success path, so the error is shown only while the
                // fragment, the session and the state are unchanged.
                if (isAdded && view != null && sessionToken == currentSessionToken() &&
                    !isStaleFeedLoad(tabIndex, state, requestKeyword)
                ) {
                    if (tabIndex == viewPager.currentItem) {
                        loadingView.visibility = View.GONE
                        swipeRefreshLayout.isRefreshing = false
                    }
                    handleLoadError(tabIndex, state, "加载失败: ${e.message}", requestPage)
                }
            }
        }
    }

    /**
     * A load counts as stale when the tab's state object was replaced (a search reset or session
     * change rebuilds the map, a forced reload replaces one state) or the search keyword changed
     * after the request was sent. The identity check `!==` matters: a fresh state with the same
     * key must not receive an old response.
     */
    private fun isStaleFeedLoad(tabIndex: Int, state: TabPageState, requestKeyword: String): Boolean {
        return stateForTabIndex(tabIndex) !== state || requestKeyword != activeSearchQuery
    }

    /**
     * A failed later page rolls currentPage back, so the next scroll near the end requests that
     * page again: if page 3 fails, currentPage becomes 2 and the scroll listener raises it to 3
     * again. A failed first page marks the tab as failed, so ensureTabLoaded reloads it, and also
     * schedules an idle retry. The toast appears only for the visible tab. The message becomes the
     * empty text, which shows only if the tab has no posts.
     */
    private fun handleLoadError(tabIndex: Int, state: TabPageState, message: String, requestPage: Int) {
        if (requestPage > 1) {
            state.currentPage = (state.currentPage - 1).coerceAtLeast(1)
        } else {
            state.hasLoadedOnce = false
            state.lastLoadFailed = true
            scheduleIdleRetry()
        }
        if (tabIndex == viewPager.currentItem && context != null && isAdded) {
            context?.let { ToastUtils.showToast(it, message) }
        }
        state.emptyMessage = message
        if (view != null) {
            updatePageEmptyState(tabIndex)
        }
    }

    /**
     * Returns true when TokenUtils reports that the code requires dropping the login. It clears
     * the login and runs syncSessionAccess, which hides the view and wipes state now that the
     * token is gone. The login prompt appears only if the fragment was resumed and visible before
     * clearing. Without a context it still returns true, so callers stop.
     */
    private fun handleReadAuthFailure(code: Int?): Boolean {
        if (!TokenUtils.shouldClearLoginState(code)) {
            return false
        }
        val appContext = context ?: return true
        val shouldPrompt = isResumed && isVisible
        TokenUtils.clearLoginState(appContext)
        syncSessionAccess()
        if (shouldPrompt) {
            TokenUtils.checkTokenAndPrompt(appContext)
        }
        return true
    }

    /**
     * The section id is passed only for section tabs that have one, and every other tab uses the
     * request without it. loadPostsForTab calls this on the IO dispatcher.
     */
    private suspend fun loadFeedResponse(
        tab: CircleTab,
        page: Int,
        keyword: String
    ): retrofit2.Response<BaseResponse<CircleFeedData>> {
        return if (tab.category == CATEGORY_SECTION && tab.sectionId != null) {
            apiService.getCircleList(
                category = tab.category,
                sectionId = tab.sectionId,
                pageNum = page,
                pageSize = pageSize,
                keyword = keyword
            )
        } else {
            apiService.getCircleList(
                category = tab.category,
                pageNum = page,
                pageSize = pageSize,
                keyword = keyword
            )
        }
    }

    /**
     * Expanding the search hides the tab strip, removes the search bar's top margin and shrinks
     * the header to just the bar. Collapsing restores all three and hides the keyboard.
     */
    private fun setSearchExpanded(expanded: Boolean) {
        isSearchExpanded = expanded
        (view as? ViewGroup)?.let { root ->
            val transition = AutoTransition().apply {
                setDuration(200L)
                if (this@QuanziFragment::viewPager.isInitialized) {
                    excludeChildren(viewPager, true)
                }
            }
            TransitionManager.beginDelayedTransition(root, transition)
        }
        tabLayout.visibility = if (expanded) View.GONE else View.VISIBLE
        val params = searchBar.layoutParams as? ViewGroup.MarginLayoutParams
        if (params != null) {
            // layoutParams are reassigned only when the margin actually changes, which avoids a
            // needless layout request.
            val normalTopMargin = if (expanded) 0 else searchBarNormalTopMargin
            if (params.topMargin != normalTopMargin) {
                params.topMargin = normalTopMargin
                searchBar.layoutParams = params
            }
        }
        updateSearchHeaderHeight(expanded)
        if (!expanded) {
            hideKeyboard()
        }
    }

    /**
     * When expanded, the header gets a fixed compact height; when collapsed, it returns to wrap
     * content.
     */
    private fun updateSearchHeaderHeight(expanded: Boolean) {
        val headerParams = headerView.layoutParams ?: return
        val targetHeight = if (expanded) {
            compactSearchHeaderHeight()
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }
        if (headerParams.height != targetHeight) {
            headerParams.height = targetHeight
            headerView.layoutParams = headerParams
        }
        // Before the search bar has been laid out its height is 0 and the compact height would be
        // too small. The calculation is therefore repeated after layout if the search is still
        // expanded.
        if (expanded && searchBar.height <= 0) {
            searchBar.post {
                if (isSearchExpanded) {
                    updateSearchHeaderHeight(expanded = true)
                }
            }
        }
    }

    /**
     * Sums the header's top and bottom padding, the bar's vertical margins and the bar's height.
     * The height falls back from the laid-out height to the measured height, then to a positive
     * fixed height in layout params, then to 0. For example, with 16px top padding, no margins and
     * a 48px bar, the result is 64px plus the bottom padding.
     */
    private fun compactSearchHeaderHeight(): Int {
        val params = searchBar.layoutParams as? ViewGroup.MarginLayoutParams
        val searchBarHeight = searchBar.height.takeIf { it > 0 }
            ?: searchBar.measuredHeight.takeIf { it > 0 }
            ?: searchBar.layoutParams.height.takeIf { it > 0 }
            ?: 0
        return headerView.paddingTop +
            (params?.topMargin ?: 0) +
            searchBarHeight +
            (params?.bottomMargin ?: 0) +
            headerView.paddingBottom
    }

    private fun showKeyboard() {
        val inputMethodManager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // The request is posted so it runs after the field has taken focus in the same click.
        searchEditText.post {
            inputMethodManager?.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun hideKeyboard() {
        val inputMethodManager =
            requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        inputMethodManager?.hideSoftInputFromWindow(searchEditText.windowToken, 0)
    }

    private fun syncCurrentTabFromPosition(position: Int) {
        val tab = circleTabs.getOrNull(position) ?: return
        currentCategory = tab.category
        currentSectionId = tab.sectionId
    }

    /**
     * The query is trimmed first, so "cat " equals "cat", and an unchanged query only dismisses
     * the keyboard and focus. A new query rebuilds every tab's state, scrolls the visible list to
     * the top and force-loads that tab. Other tabs fetch with the new keyword when shown, because
     * their fresh states have never loaded.
     */
    private fun submitSearch(rawQuery: String) {
        val normalizedQuery = rawQuery.trim()
        if (normalizedQuery == activeSearchQuery) {
            hideKeyboard()
            searchEditText.clearFocus()
            return
        }
        activeSearchQuery = normalizedQuery
        resetTabStatesForSearch()
        val currentTabIndex = viewPager.currentItem
        tabPagerAdapter.scrollTabToTop(currentTabIndex)
        refreshTab(currentTabIndex, forceRefresh = true)
        hideKeyboard()
        searchEditText.clearFocus()
    }

    /**
     * Returns null for an index outside circleTabs. Otherwise it returns the tab's state, creating
     * one with the current empty message if it is missing.
     */
    internal fun stateForTabIndex(tabIndex: Int): TabPageState? {
        val tab = circleTabs.getOrNull(tabIndex) ?: return null
        return tabPageStates.getOrPut(tabKey(tab)) {
            TabPageState(tab = tab, emptyMessage = emptyMessageForSearch())
        }
    }

    private fun updatePageEmptyState(tabIndex: Int) {
        tabPagerAdapter.updateEmptyState(tabIndex)
    }

    /**
     * Gives each tab a stable key, for example "section:5", or "latest:null" for the latest tab.
     */
    private fun tabKey(tab: CircleTab): String = "${tab.category}:${tab.sectionId ?: "null"}"

    /**
     * topicId falls back to the numeric id, and a non-positive result opens nothing.
     */
    private fun openFeedItem(post: CircleFeedItem) {
        val topicId = post.topicId ?: post.id.toLong()
        if (topicId > 0L) {
            openCirclePost(topicId)
        }
    }

    private fun openCirclePost(topicId: Long) {
        if (topicId <= 0L) {
            return
        }
        val intent = Intent(requireContext(), CirclePostDetailActivity::class.java).apply {
            putExtra("topicId", topicId)
        }
        startActivity(intent)
    }

    /**
     * Creates one page per tab. Holders are tracked by adapter position, so the fragment can push
     * post updates to a specific tab, scroll it or check whether it is at the top without
     * rebinding the pager.
     */
    inner class QuanziTabPagerAdapter : RecyclerView.Adapter<QuanziTabPagerAdapter.TabPageViewHolder>() {

        /**
         * Maps each position to its bound holder. An entry is removed when its holder is recycled
         * and overwritten when another holder is bound at that position.
         */
        private val boundHolders = mutableMapOf<Int, TabPageViewHolder>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabPageViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_quanzi_tab_page, parent, false)
            return TabPageViewHolder(view)
        }

        override fun getItemCount(): Int = circleTabs.size

        override fun onViewRecycled(holder: TabPageViewHolder) {
            boundHolders.entries.removeIf { it.value == holder }
            super.onViewRecycled(holder)
        }

        /**
         * The holder is recorded even when no state exists, which happens only for an index
         * outside circleTabs.
         */
        override fun onBindViewHolder(holder: TabPageViewHolder, position: Int) {
            boundHolders[position] = holder
            val state = stateForTabIndex(position) ?: return
            holder.bind(position, state)
        }

        fun notifyPageChanged(tabIndex: Int) {
            val state = stateForTabIndex(tabIndex) ?: return
            boundHolders[tabIndex]?.refreshPosts(state)
        }

        fun notifyPostsAppended(tabIndex: Int, start: Int, posts: List<CircleFeedItem>) {
            val state = stateForTabIndex(tabIndex) ?: return
            boundHolders[tabIndex]?.notifyPostsAppended(state, start, posts)
        }

        fun isAtTop(tabIndex: Int): Boolean {
            val holder = boundHolders[tabIndex] ?: return false
            // A holder can remain in the map after being bound elsewhere, so its current adapter
            // position must match. canScrollVertically(-1) returning false means the list is at
            // its top.
            return holder.bindingAdapterPosition == tabIndex && !holder.recyclerView.canScrollVertically(-1)
        }

        fun scrollTabToTop(tabIndex: Int) {
            val holder = boundHolders[tabIndex] ?: return
            holder.recyclerView.scrollToPosition(0)
        }

        fun updateEmptyState(tabIndex: Int) {
            boundHolders[tabIndex]?.updateEmptyVisibility(stateForTabIndex(tabIndex))
        }

        /**
         * Hosts one tab's post list with its own QuanziPostAdapter. The rows shown are a copy of
         * the state's list and are updated only through bind, refreshPosts and
         * notifyPostsAppended.
         */
        inner class TabPageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val recyclerView: RecyclerView = itemView.findViewById(R.id.quanziPageRecyclerView)
            private val emptyStateView: LinearLayout = itemView.findViewById(R.id.quanziPageEmptyState)
            private val emptyText: TextView = itemView.findViewById(R.id.quanziPageEmptyText)
            /**
             * Key of the tab whose posts the adapter holds. Deferred updates check it, so they are
             * not applied after the holder has moved to another tab.
             */
            private var boundTabKey: String? = null
            private val postAdapter = QuanziPostAdapter(
                formattedContentCache = formattedContentCache,
                onItemClick = { post -> openFeedItem(post) },
                onPostLinkClick = { topicId -> openCirclePost(topicId) }
            )
            var boundTabIndex: Int = RecyclerView.NO_POSITION

            /**
             * Each page list disables prefetch and item animations and keeps 12 detached rows
             * cached. It also uses the shared helpers to pause image loads while scrolling and to
             * pre-fill its recycled view pool.
             */
            init {
                recyclerView.layoutManager = LinearLayoutManager(itemView.context).apply {
                    isItemPrefetchEnabled = false
                }
                recyclerView.setHasFixedSize(true)
                recyclerView.itemAnimator = null
                recyclerView.setItemViewCacheSize(12)
                recyclerView.pauseImageLoadsWhileScrolling()
                recyclerView.prewarmRecycledPool(0, 10)
                recyclerView.adapter = postAdapter
                recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        if (dy == 0) {
                            return
                        }
                        // Only the visible page triggers paging, and a holder without a position
                        // is ignored.
                        val tabIndex = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION } ?: return
                        if (tabIndex != viewPager.currentItem) {
                            return
                        }
                        val state = stateForTabIndex(tabIndex) ?: return
                        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                        val totalItemCount = layoutManager.itemCount
                        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                        // Load the next page when the list nears its end
                        if (!state.isLoading &&
                            state.currentPage < state.totalPages &&
                            lastVisibleItem >= totalItemCount - 3
                        ) {
                            // currentPage is advanced before the call so loadPostsForTab requests
                            // the next page. With 10 items loaded, the load fires once item 7 is
                            // the last one visible.
                            state.currentPage++
                            loadPostsForTab(tabIndex)
                        }
                    }
                })
                // Post links in a row's body are bound again each time the row is attached,
                // routing link taps to openCirclePost.
                recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
                    override fun onChildViewAttachedToWindow(view: View) {
                        (view.findViewById<View?>(R.id.tvQuanziContent) as? TextView)?.let { contentView ->
                            ForumTextFormatter.bindCirclePostLinks(contentView) { topicId ->
                                openCirclePost(topicId)
                            }
                        }
                    }

                    override fun onChildViewDetachedFromWindow(view: View) = Unit
                })
            }

            /**
             * The adapter is refilled only when the holder moves to a different tab. Rebinding the
             * same tab keeps its current rows, since content changes arrive through refreshPosts
             * and notifyPostsAppended.
             */
            fun bind(tabIndex: Int, state: TabPageState) {
                boundTabIndex = tabIndex
                val tabKey = tabKey(state.tab)
                if (boundTabKey != tabKey) {
                    boundTabKey = tabKey
                    postAdapter.setPosts(state.posts)
                }
                updateEmptyVisibility(state)
            }

            fun notifyPostsAppended(state: TabPageState, start: Int, posts: List<CircleFeedItem>) {
                // If the state's posts from start to start plus size match the new posts exactly,
                // only that range is inserted. If the list changed in the meantime, the whole list
                // is replaced instead.
                val update = {
                    val refreshedPosts = state.posts.toList()
                    val endIndex = start + posts.size
                    if (refreshedPosts.size < endIndex || refreshedPosts.subList(start, endIndex) != posts) {
                        postAdapter.setPosts(refreshedPosts)
                    } else {
                        postAdapter.appendPosts(start, posts, refreshedPosts)
                    }
                    updateEmptyVisibility(state)
                }
                // Adapter notifications are not allowed while the RecyclerView is computing a
                // layout. In that case the update is posted and applied only if the holder still
                // shows the same tab.
                if (recyclerView.isComputingLayout) {
                    recyclerView.post {
                        if (boundTabKey == tabKey(state.tab)) {
                            update()
                        }
                    }
                } else {
                    update()
                }
            }

            /**
             * Replaces the adapter's posts with a snapshot of the state's list. Like
             * notifyPostsAppended, it waits while a layout is being computed.
             */
            fun refreshPosts(state: TabPageState) {
                val refresh = {
                    postAdapter.setPosts(state.posts.toList())
                    updateEmptyVisibility(state)
                }
                if (recyclerView.isComputingLayout) {
                    recyclerView.post {
                        if (boundTabKey == tabKey(state.tab)) {
                            refresh()
                        }
                    }
                } else {
                    refresh()
                }
            }

            /**
             * The empty view shows only when the tab has no posts and is not loading, and the list
             * and the empty view are never visible together.
             */
            fun updateEmptyVisibility(state: TabPageState?) {
                if (state == null) {
                    return
                }
                val showEmptyState = state.posts.isEmpty() && !state.isLoading
                emptyText.text = state.emptyMessage
                emptyStateView.visibility = if (showEmptyState) View.VISIBLE else View.GONE
                recyclerView.visibility = if (showEmptyState) View.GONE else View.VISIBLE
            }
        }
    }

    /**
     * Binds feed posts into rows with stable ids. It keeps its own copy of the posts, which
     * setPosts replaces and appendPosts extends, and it formats post bodies through the shared
     * cache.
     */
    class QuanziPostAdapter(
        private val formattedContentCache: LruCache<String, CharSequence>,
        private val onItemClick: (CircleFeedItem) -> Unit,
        private val onPostLinkClick: (Long) -> Unit
    ) : RecyclerView.Adapter<QuanziPostAdapter.QuanziPostViewHolder>() {

        init {
            // Set in init, before the adapter is attached, because stable ids cannot change once
            // observers are registered.
            setHasStableIds(true)
        }

        private val posts = mutableListOf<CircleFeedItem>()

        /**
         * Empty input changes nothing. Posts are inserted only when start equals the adapter's
         * current size; any mismatch means its copy has diverged, so fallbackPosts replaces the
         * whole list.
         */
        fun appendPosts(start: Int, newPosts: List<CircleFeedItem>, fallbackPosts: List<CircleFeedItem>) {
            if (newPosts.isEmpty()) {
                return
            }
            if (start != posts.size) {
                setPosts(fallbackPosts)
                return
            }
            posts.addAll(newPosts)
            notifyItemRangeInserted(start, newPosts.size)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QuanziPostViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_quanzi_post, parent, false)
            return QuanziPostViewHolder(view)
        }

        /**
         * Every view in the row is set from the post on each bind, so a recycled row never keeps a
         * previous post's tag colours, reaction tints, visibility or attachments.
         */
        override fun onBindViewHolder(holder: QuanziPostViewHolder, position: Int) {
            val post = posts[position]
            val context = holder.itemView.context
            val postTime = formatPostTime(post.postTime)
            holder.avatar.loadUserAvatar(post.authorId, post.avatar, post.avatarUrl)
            UserLevelUi.bindNameWithLevel(holder.author, holder.authorLevel, post.author, post.authorLevel)
            holder.meta.visibility = if (postTime.isBlank()) View.GONE else View.VISIBLE
            holder.meta.text = postTime
            // A missing or blank tag shows a default label. Two specific tags get red or orange
            // backgrounds with white text, and every other tag uses the accent style.
            val tagText = post.tag?.takeIf { it.isNotBlank() } ?: "圈子"
            holder.tag.text = tagText
            when (tagText) {
                "置顶" -> {
                    holder.tag.setBackgroundResource(R.drawable.bg_tag_red)
                    holder.tag.setTextColor(ContextCompat.getColor(context, R.color.white))
                }
                "精选" -> {
                    holder.tag.setBackgroundResource(R.drawable.bg_tag_jingpin_orange)
                    holder.tag.setTextColor(ContextCompat.getColor(context, R.color.white))
                }
                else -> {
                    holder.tag.setBackgroundResource(R.drawable.bg_quanzi_tag)
                    holder.tag.setTextColor(ContextCompat.getColor(context, R.color.circle_accent))
                }
            }
            holder.title.text = post.title?.takeIf { it.isNotBlank() } ?: "圈子帖子"
            holder.content.bindOptionalText(post.content, onPostLinkClick, formatForumText = true)
            holder.bindAttachments(post.attachmentUrls, post.attachmentUrl)
            holder.views.text = formatNumber(post.views)
            holder.replies.text = formatNumber(post.replies)
            val mutedColor = ContextCompat.getColor(context, R.color.circle_muted)
            val reactionColor = ContextCompat.getColor(context, R.color.circle_reaction_active)
            // myReaction 1 marks a like and 2 a dislike; any other value leaves both icons muted.
            val isLiked = post.myReaction == 1
            val isDisliked = post.myReaction == 2
            holder.likeNum.text = formatNumber(post.likeNum)
            holder.badNum.text = formatNumber(post.badNum)
            holder.likeIcon.setColorFilter(if (isLiked) reactionColor else mutedColor)
            holder.likeNum.setTextColor(if (isLiked) reactionColor else mutedColor)
            holder.badIcon.setColorFilter(if (isDisliked) reactionColor else mutedColor)
            holder.badNum.setTextColor(if (isDisliked) reactionColor else mutedColor)
            holder.itemView.setOnClickListener { onItemClick(post) }
        }

        override fun getItemCount(): Int = posts.size

        /**
         * Ids come from topicId, or from id when topicId is null. Values below 1 become 1, and a
         * position outside the list gives NO_ID.
         */
        override fun getItemId(position: Int): Long {
            val post = posts.getOrNull(position) ?: return RecyclerView.NO_ID
            return (post.topicId ?: post.id.toLong()).takeIf { it >= 1L } ?: 1L
        }

        /**
         * Replaces every row. The lint warning for notifyDataSetChanged is suppressed because the
         * new list may differ completely.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun setPosts(newPosts: List<CircleFeedItem>) {
            posts.clear()
            posts.addAll(newPosts)
            notifyDataSetChanged()
        }

        /**
         * Values of 10,000 and above show one decimal in units of ten thousand, using the locale's
         * number format. For example, 12,345 gives "1.2万", 10,000 gives "1.0万", and 9,999 stays
         * "9999".
         */
        private fun formatNumber(value: Int): String {
            return if (value >= 10_000) {
                String.format(Locale.getDefault(), "%.1f万", value / 10000f)
            } else {
                value.toString()
            }
        }

        /**
         * Non-positive times show nothing. Other values are seconds, multiplied by 1000L so the
         * product is a Long and cannot overflow Int. The result is formatted in the device's
         * locale and default time zone.
         */
        private fun formatPostTime(epochSeconds: Int): String {
            if (epochSeconds <= 0) {
                return ""
            }
            return try {
                val date = Date(epochSeconds * 1000L)
                SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date)
            } catch (_: Exception) {
                ""
            }
        }

        /**
         * With formatForumText, the trimmed text goes through the shared cache, the emoji renderer
         * and link binding; otherwise it is set as is. Empty text hides the view.
         */
        private fun TextView.bindOptionalText(
            text: String?,
            onPostLinkClick: (Long) -> Unit = {},
            formatForumText: Boolean = false
        ) {
            val value = text?.trim().orEmpty()
            if (formatForumText) {
                // The cache key is the trimmed raw text, so identical bodies in any tab share one
                // formatted result.
                val formattedText = formattedContentCache.get(value)
                    ?: ForumTextFormatter.format(value).also { formattedContentCache.put(value, it) }
                setText(ForumEmojiRenderer.renderForTextView(this, formattedText))
                ForumTextFormatter.bindCirclePostLinks(this) { onPostLinkClick(it) }
            } else {
                setText(value)
            }
            visibility = if (value.isEmpty()) View.GONE else View.VISIBLE
        }

        /**
         * Holds the row's views. Attachments use three fixed slots, each with an image and a "+n"
         * label.
         */
        class QuanziPostViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val avatar: ImageView = itemView.findViewById(R.id.ivQuanziAvatar)
            val tag: TextView = itemView.findViewById(R.id.tvQuanziTag)
            val title: TextView = itemView.findViewById(R.id.tvQuanziTitle)
            val content: TextView = itemView.findViewById(R.id.tvQuanziContent)
            val author: TextView = itemView.findViewById(R.id.tvQuanziAuthor)
            val authorLevel: TextView = itemView.findViewById(R.id.tvQuanziAuthorLevel)
            val meta: TextView = itemView.findViewById(R.id.tvQuanziMeta)
            val views: TextView = itemView.findViewById(R.id.tvQuanziViews)
            val replies: TextView = itemView.findViewById(R.id.tvQuanziReplies)
            val likeIcon: ImageView = itemView.findViewById(R.id.ivQuanziLike)
            val likeNum: TextView = itemView.findViewById(R.id.tvQuanziLikeNum)
            val badIcon: ImageView = itemView.findViewById(R.id.ivQuanziBad)
            val badNum: TextView = itemView.findViewById(R.id.tvQuanziBadNum)
            private val attachmentRow: LinearLayout = itemView.findViewById(R.id.llQuanziAttachments)
            private val attachmentSlots = listOf<View>(
                itemView.findViewById(R.id.quanziAttachmentSlot1),
                itemView.findViewById(R.id.quanziAttachmentSlot2),
                itemView.findViewById(R.id.quanziAttachmentSlot3)
            )
            private val attachmentImages = listOf<ImageView>(
                itemView.findViewById(R.id.ivQuanziAttachment1),
                itemView.findViewById(R.id.ivQuanziAttachment2),
                itemView.findViewById(R.id.ivQuanziAttachment3)
            )
            private val attachmentMoreLabels = listOf<TextView>(
                itemView.findViewById(R.id.tvQuanziAttachmentMore1),
                itemView.findViewById(R.id.tvQuanziAttachmentMore2),
                itemView.findViewById(R.id.tvQuanziAttachmentMore3)
            )

            /**
             * Uses the non-blank urls if any remain, otherwise the single fallbackUrl, otherwise
             * none. At most three images are shown: with five urls, the three slots load the first
             * three and the third slot shows "+2". Unused slots become INVISIBLE and keep their
             * space in the row, while no urls at all hides the whole row.
             */
            fun bindAttachments(urls: List<String>?, fallbackUrl: String?) {
                val resolvedUrls = urls
                    ?.filter { it.isNotBlank() }
                    ?.takeIf { it.isNotEmpty() }
                    ?: fallbackUrl?.takeIf { it.isNotBlank() }?.let { listOf(it) }
                    ?: emptyList()
                if (resolvedUrls.isEmpty()) {
                    attachmentRow.visibility = View.GONE
                    // Images are cleared so a recycled row does not show a previous post's
                    // attachments.
                    attachmentImages.forEach { it.setImageDrawable(null) }
                    attachmentMoreLabels.forEach { it.visibility = View.GONE }
                    return
                }
                attachmentRow.visibility = View.VISIBLE
                val shownUrls = resolvedUrls.take(MAX_LIST_ATTACHMENTS)
                val extraCount = (resolvedUrls.size - MAX_LIST_ATTACHMENTS).coerceAtLeast(0)
                attachmentSlots.forEachIndexed { index, slot ->
                    val imageUrl = shownUrls.getOrNull(index)
                    if (imageUrl == null) {
                        slot.visibility = View.INVISIBLE
                        attachmentImages[index].setImageDrawable(null)
                        attachmentMoreLabels[index].visibility = View.GONE
                        return@forEachIndexed
                    }
                    slot.visibility = View.VISIBLE
                    attachmentImages[index].loadWithReferer(
                        imageUrl,
                        usePlaceholder = true,
                        maxDecodeSizePx = 600
                    )
                    attachmentMoreLabels[index].apply {
                        // The "+n" label appears only on the last filled slot, and only when urls
                        // were cut off. Its text is set even while it is hidden.
                        visibility = if (extraCount > 0 && index == shownUrls.lastIndex) View.VISIBLE else View.GONE
                        text = "+$extraCount"
                    }
                }
            }
        }

        companion object {
            /**
             * Matches the three slots above; a larger value would index past the slot lists.
             */
            private const val MAX_LIST_ATTACHMENTS = 3
        }
    }
}
