/*
 * Runs the novel search screen: typed text is debounced into page-one searches, explicit submits
 * also record history and hide the keyboard, and scrolling near the end of the results fetches
 * later pages. Every search bumps a sequence counter that each network callback carries, so
 * responses from superseded queries or a cleared box are dropped. The empty-box state shows the
 * recommendation, history and hot-keyword sections, and any search hides them. The paging fields
 * (current query, next page, more-available and loading flags) are reset together whenever a new
 * query starts or the box is cleared.
 */
package com.melvidex.bilinovel

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.melvidex.bilinovel.MainFragmentPager.BookAdapter.EndRecommendationAdapter
import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.Search.SearchHistoryAdapter
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.logging.AppOperationLogger
import com.melvidex.bilinovel.utlis.SearchHistoryManager
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import com.melvidex.bilinovel.utlis.applyStatusBarInsetToTopBar
import com.melvidex.bilinovel.utlis.clearVersionCheck
import com.melvidex.bilinovel.utlis.setupVersionCheck

class SearchActivity : AppCompatActivity() {
    companion object {
        // 搜索防抖延迟（毫秒） - 在输入时减少搜索请求频率
        private const val SEARCH_DEBOUNCE_MS = 400L
        /**
         * Page size sent with both first-page and load-more requests.
         */
        private const val SEARCH_PAGE_SIZE = 20
        /**
         * Load-more fires once the last visible position is within this many rows of the adapter's
         * item count.
         */
        private const val LOAD_MORE_THRESHOLD = 4
    }

    private lateinit var searchBox: EditText
    private lateinit var novelList: RecyclerView
    private lateinit var novelAdapter: EndRecommendationAdapter

    private lateinit var recommendText1: TextView
    private lateinit var recommendText2: TextView
    private lateinit var search: TextView

    // 当前过滤后的小说列表
    private lateinit var allNovels: List<BookItem>
    /**
     * After the adapter is built with this list it is only changed in place with clear and addAll,
     * each time followed by a notify call, and never reassigned.
     */
    private var filteredNovels: MutableList<BookItem> = mutableListOf()

    private lateinit var noneSearch : TextView
    private lateinit var recommendSection: LinearLayout // 推荐搜索区域
    private lateinit var historySection: LinearLayout // 历史搜索区域
    private lateinit var hotSearchSection: LinearLayout // 搜索发现区域
    private lateinit var rvSearchHistory: RecyclerView // 搜索历史列表
    private lateinit var tvClearHistory: TextView // 清空历史按钮
    private lateinit var imReturn: ImageView // 返回按钮

    // 搜索历史管理器
    private lateinit var searchHistoryManager: SearchHistoryManager

    // 搜索历史适配器
    private lateinit var searchHistoryAdapter: SearchHistoryAdapter
    private lateinit var hotSearchContainer: FlexboxLayout
    private var hotSearchKeywords: List<String> = emptyList()

    // 防抖定时器和搜索控制
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * The debounced search posted by the text watcher, held so a newer keystroke or an explicit
     * submit can remove it before it runs.
     */
    private var pendingSearch: Runnable? = null
    /**
     * Generation counter for searches: callbacks compare the value they captured against it and
     * return early when it has moved on, which happens on every performSearch and whenever the box
     * is emptied.
     */
    private var searchSeq: Int = 0
    private var currentQuery: String = ""
    /**
     * Page to request on the next load-more; set to 2 once page one arrives and advanced after
     * each non-empty extra page.
     */
    private var nextPage: Int = 1
    private var hasMore: Boolean = false
    private var isLoadingMore: Boolean = false
    /**
     * Set only on a fresh create, and cleared once the keyboard is shown or hideKeyboard runs, so
     * the keyboard opens automatically at most once.
     */
    private var showKeyboardOnFirstFocus = false

    private fun applySearchSystemBars() {
        val lightSystemBars = !ThemeUtils.isEffectiveDarkMode(this)
        applyOpaqueSystemBars(
            statusBarColor = ContextCompat.getColor(this, R.color.app_surface),
            navigationBarColor = ContextCompat.getColor(this, R.color.app_background),
            lightStatusBar = lightSystemBars,
            lightNavigationBar = lightSystemBars
        )
    }

    /**
     * 获取待搜索的小说列表
     */
    private fun getAllNovels(): List<BookItem> {
        return emptyList()
    }

    /**
     * 隐藏键盘并清除焦点
     */
    private fun hideKeyboard() {
        // Clearing the flag first stops a pending first-focus callback from reopening the keyboard
        // right after a submit.
        showKeyboardOnFirstFocus = false
        WindowCompat.getInsetsController(window, searchBox).hide(WindowInsetsCompat.Type.ime())
        searchBox.clearFocus()
    }

    private fun cancelPendingSearch() {
        // Removing the runnable from the main handler is what actually cancels the debounce;
        // nulling the field alone would leave it queued.
        pendingSearch?.let { searchHandler.removeCallbacks(it) }
        pendingSearch = null
    }

    private fun loadHotSearchKeywords() {
        val request = NetworkRequestUtil(lifecycleScope, this)
        request.getHotSearchKeywords(
            limit = 12,
            onSuccess = ::onHotSearchKeywordsLoaded,
            onError = ::onHotSearchKeywordsError
        )
    }

    private fun onHotSearchKeywordsLoaded(keywords: List<String>) {
        bindHotSearchKeywords(keywords)
    }

    private fun onHotSearchKeywordsError(it: Throwable) {
        // On failure the section is hidden and emptied, so updateHotSearchVisibility keeps it
        // hidden until keywords load.
        hotSearchKeywords = emptyList()
        hotSearchContainer.removeAllViews()
        hotSearchSection.visibility = View.GONE
    }

    private fun bindHotSearchKeywords(keywords: List<String>) {
        // Keywords are trimmed, blanks dropped, duplicates removed and capped at 12, so [" a ",
        // "", "a", "b"] becomes ["a", "b"].
        hotSearchKeywords = keywords
            .map { keyword -> keyword.trim() }
            .filter { keyword -> keyword.isNotBlank() }
            .distinct()
            .take(12)

        hotSearchContainer.removeAllViews()
        hotSearchKeywords.forEach { keyword ->
            hotSearchContainer.addView(createHotSearchChip(keyword))
        }
        updateHotSearchVisibility()
    }

    /**
     * 更新搜索发现区域显示。
     * 仅当搜索框为空且已拿到热点关键词时显示。
     */
    private fun updateHotSearchVisibility() {
        // The section can only appear while the box is empty, even if keywords arrive while a
        // search is showing.
        val shouldShow = searchBox.text.isEmpty() && hotSearchKeywords.isNotEmpty()
        hotSearchSection.visibility = if (shouldShow) View.VISIBLE else View.GONE
    }

    private fun createHotSearchChip(keyword: String): TextView {
        return TextView(this).apply {
            text = keyword
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(ContextCompat.getColor(this@SearchActivity, R.color.app_text_primary))
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            maxWidth = dpToPx(180)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dpToPx(14).toFloat()
                setColor(ContextCompat.getColor(this@SearchActivity, R.color.app_surface))
            }
            setPadding(dpToPx(12), dpToPx(7), dpToPx(12), dpToPx(7))
            isClickable = true
            isFocusable = true
            layoutParams = FlexboxLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, dpToPx(8), dpToPx(8))
            }
            // Each chip captures its own trimmed keyword for the click handler.
            setOnClickListener { onHotChipClick(keyword) }
        }
    }

    private fun onHotChipClick(keyword: String) {
        AppOperationLogger.logAction(this, "search_hot_keyword_click")
        // setText triggers the text watcher, which queues a debounced search; performSearch then
        // cancels it, so only one request is sent.
        searchBox.setText(keyword)
        searchBox.setSelection(keyword.length)
        performSearch(keyword, explicit = true)
    }

    private fun dpToPx(dp: Int): Int {
        // Scales by screen density and truncates, so 7 dp at density 2.75 gives 19.25, which
        // becomes 19 px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    private fun loadMoreResults() {
        // Guards against overlapping page requests, paging when the last page came back empty, and
        // paging with no active query.
        if (!hasMore || isLoadingMore || currentQuery.isBlank()) return
        // Seq and page are captured now so a response can be matched to the search that asked for
        // it even if the fields change meanwhile.
        val requestSeq = searchSeq
        val requestPage = nextPage
        isLoadingMore = true
        novelAdapter.setAppendLoading(2)

        val request = NetworkRequestUtil(lifecycleScope, this)
        request.getNovelList(
            currentQuery,
            page = requestPage,
            limit = SEARCH_PAGE_SIZE,
            recordKeyword = false,
            allowEmpty = true,
            onSuccess = { novels -> onMoreResultsLoaded(requestSeq, requestPage, novels) },
            onError = { onMoreResultsError(requestSeq, it) }
        )
    }

    private fun onMoreResultsLoaded(
        seq: Int,
        page: Int,
        novels: List<BookItem>
    ) {
        // A response from an older search is ignored entirely, leaving the loading flag and footer
        // to the newer search that already reset them.
        if (seq != searchSeq) return
        isLoadingMore = false
        novelAdapter.setAppendLoading(0)
        if (novels.isEmpty()) {
            // An empty page is the only end-of-results signal, so one extra request is always made
            // after the final full page.
            hasMore = false
            return
        }
        filteredNovels.addAll(novels)
        novelAdapter.notifyDataSetChanged()
        // Computed from the requested page rather than incremented, so after page 2 arrives
        // nextPage becomes 3.
        nextPage = page + 1
    }

    private fun onMoreResultsError(seq: Int, it: Throwable) {
        if (seq != searchSeq) return
        // hasMore is left unchanged, so the next downward scroll near the end retries the same
        // page.
        isLoadingMore = false
        novelAdapter.setAppendLoading(0)
    }

    /**
     * 加载搜索历史
     */
    internal fun loadSearchHistory() {
        val searchHistory = searchHistoryManager.getSearchHistory()
        // History is shown only when entries exist and the box is empty; otherwise the section is
        // hidden.
        if (searchHistory.isNotEmpty()) {
            if (searchBox.text.isEmpty()) {
                historySection.visibility = View.VISIBLE
                searchHistoryAdapter.updateList(searchHistory)
            } else {
                historySection.visibility = View.GONE
            }
        } else {
            historySection.visibility = View.GONE
        }
    }

    fun onRecommendClick(view: View) {
        // Assumes the clicked view is a TextView; its visible text becomes the search keyword.
        val keyword = (view as TextView).text.toString()
        AppOperationLogger.logAction(this, "search_recommend_click")
        searchBox.setText(keyword)
        searchBox.setSelection(keyword.length)
        performSearch(keyword, explicit = true)
    }

    private fun onTagClick(tag: String) {
        // 跳转到 TagFilterActivity，并传递搜索关键词
        val intent = TagFilterActivity.newIntent(this, tag)
        startActivity(intent)
    }

    private fun onHistoryKeywordClick(keyword: String) {
        AppOperationLogger.logAction(this, "search_history_click")
        searchBox.setText(keyword)
        searchBox.setSelection(keyword.length)
        performSearch(keyword, explicit = true)
    }

    private fun onHistoryKeywordRemove(keyword: String) {
        searchHistoryManager.removeSearchHistory(keyword)
        // 重新加载历史记录
        loadSearchHistory()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onClearHistoryClick(view: View) {
        AppOperationLogger.logAction(this, "search_history_clear")
        searchHistoryManager.clearSearchHistory()
        // 重新加载历史记录
        loadSearchHistory()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onSearchButtonClick(view: View) {
        val query = searchBox.text.toString()
        // An empty box does nothing here, while a box of only spaces reaches performSearch and is
        // dropped there by the blank check.
        if (query.isNotEmpty()) {
            AppOperationLogger.logAction(this, "search_button_submit")
            performSearch(query, explicit = true)
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onRootTouch(view: View, event: MotionEvent): Boolean {
        hideKeyboard()
        // Returning true consumes the touch after hiding the keyboard and clearing focus.
        return true
    }

    override fun onBackPressed() {
        if(searchBox.text.isNotEmpty()){
            // Clearing the box triggers the watcher's empty branch, which resets results and
            // restores the idle sections instead of leaving the screen.
            searchBox.setText("")
            return
        }
        super.onBackPressed()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onReturnClick(view: View) {
        // Calls the superclass handler directly, so unlike the overridden back handler it leaves
        // the screen without clearing the box first.
        super.onBackPressed()
    }

    private fun onSearchResultsLoaded(seq: Int, novels: List<BookItem>) {
        if (seq != searchSeq) {
            return
        }
        novelAdapter.setLoading(false)
        filteredNovels.clear()
        filteredNovels.addAll(novels)
        novelAdapter.notifyDataSetChanged()
        // Page one has just been loaded, so the next load-more asks for page 2.
        nextPage = 2
        // Any non-empty first page allows paging; an empty one shows the no-result view and stops
        // load-more.
        hasMore = novels.isNotEmpty()
        noneSearch.visibility = if (novels.isNotEmpty()) View.GONE else View.VISIBLE
    }

    private fun onSearchResultsError(seq: Int, it: Throwable) {
        if (seq != searchSeq) {
            return
        }
        novelAdapter.setLoading(false)
        // On error the previous result rows were already cleared by performSearch, so only the
        // no-result view is shown.
        noneSearch.visibility = View.VISIBLE
    }

    private fun performSearch(query: String, explicit: Boolean) {
        // Blank queries are ignored without touching the current results or counters.
        if (query.isBlank()) return
        cancelPendingSearch()

        // Incrementing before the request invalidates every callback still in flight from earlier
        // first-page or load-more requests.
        searchSeq += 1
        val requestSeq = searchSeq
        currentQuery = query
        nextPage = 1
        hasMore = false
        isLoadingMore = false

        recommendSection.visibility = View.GONE
        historySection.visibility = View.GONE
        hotSearchSection.visibility = View.GONE
        noneSearch.visibility = View.GONE
        filteredNovels.clear()
        novelAdapter.setAppendLoading(0)
        novelAdapter.setLoading(true, 5)

        // Only submits from buttons, chips, history or the keyboard action add history and hide
        // the keyboard; debounced typing searches do neither.
        if (explicit) {
            hideKeyboard()
            searchHistoryManager.addSearchHistory(query)
        }

        val request = NetworkRequestUtil(lifecycleScope, this)
        request.getNovelList(
            query,
            page = 1,
            limit = SEARCH_PAGE_SIZE,
            recordKeyword = explicit,
            allowEmpty = true,
            onSuccess = { novels -> onSearchResultsLoaded(requestSeq, novels) },
            onError = { onSearchResultsError(requestSeq, it) }
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppOperationLogger.logAction(this, "search_activity_open")

        setContentView(R.layout.activity_search)
        applySearchSystemBars()
        applyStatusBarInsetToTopBar(findViewById(R.id.searchHeader))

        searchBox = findViewById(R.id.searchBox)
        novelList = findViewById(R.id.novelList)

        recommendText1 = findViewById(R.id.recommendText1)
        search = findViewById(R.id.search)
        noneSearch = findViewById(R.id.noneSearch)
        recommendText2 = findViewById(R.id.recommendText2)
        recommendSection = findViewById(R.id.recommendSection)
        historySection = findViewById(R.id.historySection)
        hotSearchSection = findViewById(R.id.hotSearchSection)
        hotSearchContainer = findViewById(R.id.hotSearchContainer)

        // 初始化RecyclerView相关组件
        rvSearchHistory = findViewById(R.id.rv_search_history)
        tvClearHistory = findViewById(R.id.tv_clear_history)
        imReturn = findViewById(R.id.im_return)

        // 初始化搜索历史管理器
        searchHistoryManager = SearchHistoryManager(this)

        // getAllNovels returns an empty list, so the results list starts empty.
        allNovels = getAllNovels()
        filteredNovels = allNovels.toMutableList()
        novelAdapter = EndRecommendationAdapter(
            filteredNovels,
            onTagClick = { tag -> onTagClick(tag) }
        )
        novelList.layoutManager = LinearLayoutManager(this)
        novelList.adapter = novelAdapter

        // 初始化搜索历史适配器
        searchHistoryAdapter = SearchHistoryAdapter(
            ArrayList(),
            onItemClick = { keyword -> onHistoryKeywordClick(keyword) },
            onItemRemove = { keyword -> onHistoryKeywordRemove(keyword) }
        )
        rvSearchHistory.layoutManager = LinearLayoutManager(this)
        rvSearchHistory.adapter = searchHistoryAdapter

        // History and hot keywords are loaded after both adapters exist, because their callbacks
        // write into them.
        loadSearchHistory()
        loadHotSearchKeywords()

        tvClearHistory.setOnClickListener { onClearHistoryClick(it) }

        searchBox.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                val query = charSequence.toString()
                cancelPendingSearch()

                if (query.isEmpty()) {
                    // Bumping the counter here drops any response still pending for the text that
                    // was just erased.
                    searchSeq += 1
                    currentQuery = ""
                    hasMore = false
                    isLoadingMore = false
                    filteredNovels.clear()
                    novelAdapter.setLoading(false)
                    novelAdapter.setAppendLoading(0)
                    novelAdapter.notifyDataSetChanged()
                    recommendSection.visibility = View.VISIBLE
                    noneSearch.visibility = View.GONE
                    loadSearchHistory() // 显示搜索历史
                    updateHotSearchVisibility()
                } else {
                    noneSearch.visibility = View.GONE
                    hotSearchSection.visibility = View.GONE
                    // Typing searches run with explicit false after the debounce delay, so with
                    // 400 ms only the last keystroke of a quick burst sends a request.
                    val runnable = Runnable { performSearch(query, false) }
                    pendingSearch = runnable
                    searchHandler.postDelayed(runnable, SEARCH_DEBOUNCE_MS)
                }
            }
            override fun afterTextChanged(editable: Editable?) {}
        })

        novelList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Upward or horizontal-only scrolls never trigger paging.
                if (dy <= 0) return
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val lastVisibleIndex = layoutManager.findLastVisibleItemPosition()
                // With 20 items and a threshold of 4, paging starts once position 16 or later is
                // visible; loadMoreResults itself blocks duplicate calls.
                if (lastVisibleIndex >= novelAdapter.itemCount - LOAD_MORE_THRESHOLD) {
                    loadMoreResults()
                }
            }
        })

        searchBox.setOnEditorActionListener { _, actionId, event ->
            val isEnterKey = (event?.keyCode == KeyEvent.KEYCODE_ENTER) ||
                (event?.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
            val isSearchAction = actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE

            if (!isEnterKey && !isSearchAction) {
                return@setOnEditorActionListener false
            }

            // 物理键在 ACTION_UP 和 ACTION_DOWN 可能都回调，避免重复搜索和重复隐藏键盘。
            if (isEnterKey && (event == null || event.action != KeyEvent.ACTION_UP || event.isCanceled)) {
                return@setOnEditorActionListener true
            }

            val query = searchBox.text.toString()
            if (query.isNotBlank()) {
                AppOperationLogger.logAction(this, "search_keyboard_submit")
                performSearch(query, explicit = true)
            } else {
                // 显示提示消息
                ToastUtils.showToast(this, "请输入搜索关键词喔~")
            }
            true
        }

        search.setOnClickListener { onSearchButtonClick(it) }
        findViewById<View>(R.id.rootView).setOnTouchListener { view, event -> onRootTouch(view, event) }
        imReturn.setOnClickListener { onReturnClick(it) }

        // On recreation after a configuration change the keyboard is not reopened automatically.
        if (savedInstanceState == null) {
            showKeyboardOnFirstFocus = true
            searchBox.requestFocus()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && showKeyboardOnFirstFocus) {
            // Posting defers the show call until the view has processed the focus change.
            searchBox.post { onShowKeyboardWhenReady() }
        }
    }

    private fun onShowKeyboardWhenReady() {
        // Rechecks everything because the posted call may run after the window lost focus, the
        // flag was cleared, or the activity began finishing.
        if (!showKeyboardOnFirstFocus || !searchBox.hasWindowFocus() || isFinishing || isDestroyed) {
            return
        }

        showKeyboardOnFirstFocus = false
        searchBox.requestFocus()
        WindowCompat.getInsetsController(window, searchBox).show(WindowInsetsCompat.Type.ime())
    }

    override fun onResume() {
        super.onResume()
        applySearchSystemBars()
        setupVersionCheck()
    }   // 版本检查

    override fun onPause() {
        super.onPause()
        clearVersionCheck()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a queued debounced search so it cannot run after the views are gone.
        searchHandler.removeCallbacksAndMessages(null)
    }
}
