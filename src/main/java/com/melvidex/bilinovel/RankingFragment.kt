/*
 * Shows a paged, ranked book list for one board at a time, with a sidebar of boards and a row of
 * chips that pick a period or, for the new-book board, a sort order. Choosing a board or chip goes
 * through selectBoard or bindChips, which call loadPage with reset; loadPage picks the request for
 * the board's type and sends its reply to onRankingLoaded or onRankingLoadFailed. Those callbacks
 * merge each page into the shared books list, give the adapter a copy and toggle the empty view.
 * Each request captures the generation counter, so its callbacks can ignore replies that a later
 * reset has replaced. isLoading and hasMore gate the scroll-driven appends. Views and the request
 * helper are assigned in onViewCreated, which must run before any loading method.
 */
package com.melvidex.bilinovel

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.melvidex.bilinovel.MainFragmentPager.AutoRetryableTab
import com.melvidex.bilinovel.MainFragmentPager.BookAdapter.RankingListAdapter
import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.http.NetworkRequestUtil

/**
 * Ranking tab: boards in a sidebar, period chips (or sort chips for the new-book board), a ranked
 * list with paging and pull-to-refresh. Back returns to the tab ranking was opened from.
 */
class RankingFragment : Fragment(R.layout.fragment_ranking), AutoRetryableTab {

    /** One sidebar board. periods are (label, value) chips; the new-book board has sort chips. */
    class RankingOption(
        val type: Int,
        val title: String,
        val periods: List<Pair<String, String>> = emptyList()
    )

    /**
     * Built in onViewCreated from the view lifecycle's coroutine scope and the context.
     */
    private lateinit var networkRequestUtil: NetworkRequestUtil
    private lateinit var adapter: RankingListAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var sidebarContainer: LinearLayout
    private lateinit var periodContainer: LinearLayout
    private lateinit var titleView: TextView
    private lateinit var emptyView: TextView

    /**
     * Compared by reference (===) against OPTIONS entries, so it must always hold an element of
     * OPTIONS; selectBoard is only ever given one.
     */
    private var current: RankingOption = OPTIONS.first()
    /**
     * Value of the selected period chip; null for boards without periods, and passed unchanged to
     * loadRankingBooks.
     */
    private var period: String? = null
    /**
     * Unlike period, selectBoard does not reset this, so the chosen sort is kept when the user
     * leaves the new-book board and comes back.
     */
    private var newBookSort = NEW_BOOK_SORTS.first().second
    /**
     * Rows from every page loaded since the last reset; the adapter only ever receives copies made
     * with toList.
     */
    private val books = mutableListOf<BookItem>()
    /**
     * Page to request next, starting at 1; it only moves forward after a successful load.
     */
    private var nextPage = 1
    /**
     * Becomes false after a short page or a failed append; only a reset sets it true again.
     */
    private var hasMore = true
    /**
     * Blocks overlapping appends; resets ignore it and start a new generation instead.
     */
    private var isLoading = false
    // Bumped on every reload, so replies for an older board, period or refresh are dropped.
    private var generation = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        networkRequestUtil = NetworkRequestUtil(viewLifecycleOwner.lifecycleScope, requireContext())
        recyclerView = view.findViewById(R.id.rankingRecyclerView)
        swipeRefresh = view.findViewById(R.id.rankingSwipeRefresh)
        sidebarContainer = view.findViewById(R.id.rankingSidebarContainer)
        periodContainer = view.findViewById(R.id.rankingPeriodContainer)
        titleView = view.findViewById(R.id.rankingTitle)
        emptyView = view.findViewById(R.id.rankingEmptyView)

        val header = view.findViewById<View>(R.id.rankingHeader)
        val basePadding = header.paddingTop
        // basePadding is read once, so each inset pass sets the header's top padding to the layout
        // padding plus the status-bar inset instead of adding onto the padding from an earlier
        // pass.
        header.setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(v.paddingLeft, basePadding + insets.systemWindowInsetTop, v.paddingRight, v.paddingBottom)
            insets
        }
        // Asks for an inset pass so the listener also runs if insets were dispatched before it was
        // attached.
        header.requestApplyInsets()
        view.findViewById<View>(R.id.rankingBackButton).setOnClickListener {
            (activity as? MainActivity)?.returnFromRanking()
        }

        // Starts empty with the first board's type; selectBoard sets the real type before the
        // first load.
        adapter = RankingListAdapter(emptyList(), current.type) { tag ->
            startActivity(TagFilterActivity.newIntent(requireContext(), tag))
        }
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger paging.
                if (dy <= 0) return
                val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                // Appends once the last visible row is within LOAD_MORE_THRESHOLD of the end: with
                // 20 items, position 16 or later triggers. loadPage drops the call while a load is
                // running or hasMore is false, so repeated scroll events send no duplicate
                // requests.
                if (manager.findLastVisibleItemPosition() >= adapter.itemCount - LOAD_MORE_THRESHOLD) {
                    loadPage(reset = false, forceRefresh = false)
                }
            }
        })
        // The refresh gesture can only start when the list cannot scroll further up, that is, at
        // the top.
        swipeRefresh.setOnChildScrollUpCallback { _, _ -> recyclerView.canScrollVertically(-1) }
        // A pull refresh keeps isRefreshing true, so loadPage leaves the old rows on screen until
        // the reply arrives.
        swipeRefresh.setOnRefreshListener { loadPage(reset = true, forceRefresh = true) }

        // Missing arguments or an unknown type end up on the first board, which is also the
        // DEFAULT_TYPE board.
        val type = arguments?.getInt(ARG_TYPE, DEFAULT_TYPE) ?: DEFAULT_TYPE
        selectBoard(OPTIONS.firstOrNull { it.type == type } ?: OPTIONS.first())
    }

    /** Switches to the board of this type; an unknown type falls back to the first board. */
    fun openBoard(type: Int) {
        // Ignored when there is no view, because selectBoard writes to views.
        if (view == null) return
        val option = OPTIONS.firstOrNull { it.type == type } ?: OPTIONS.first()
        // Opening the board that is already shown does not reload it.
        if (option !== current) selectBoard(option)
    }

    override fun retryIfIdleAndEmpty() {
        // Retries only when nothing is shown and no load is running.
        if (view == null || isLoading || books.isNotEmpty()) return
        loadPage(reset = true, forceRefresh = false)
    }

    override fun retryAfterNetworkRecovery() {
        if (view == null) return
        // Unlike retryIfIdleAndEmpty, this reloads with forceRefresh even when rows are already
        // shown.
        loadPage(reset = true, forceRefresh = true)
    }

    private fun selectBoard(option: RankingOption) {
        current = option
        // Selects the first period chip; boards without periods get null.
        period = option.periods.firstOrNull()?.second
        titleView.text = option.title
        adapter.setRankingType(option.type)
        // bindSidebar and bindChips read current, so current must be assigned before they run.
        bindSidebar()
        bindChips()
        loadPage(reset = true, forceRefresh = false)
    }

    private fun bindSidebar() {
        sidebarContainer.removeAllViews()
        OPTIONS.forEach { option ->
            sidebarContainer.addView(TextView(requireContext()).apply {
                text = option.title
                textSize = 14f
                gravity = Gravity.CENTER
                val active = option === current
                typeface = if (active) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                setTextColor(color(if (active) R.color.colorPrimary else R.color.app_text_secondary))
                // 0 is a fully transparent colour, so inactive entries show the sidebar behind
                // them.
                setBackgroundColor(if (active) color(R.color.app_surface) else 0)
                setPadding(dp(8), dp(14), dp(8), dp(14))
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setOnClickListener { if (option !== current) selectBoard(option) }
            })
        }
    }

    /** Period chips, or sort chips for the new-book board; hidden when the board has neither. */
    private fun bindChips() {
        periodContainer.removeAllViews()
        // The new-book board has no periods of its own and shows NEW_BOOK_SORTS instead.
        val isNewBook = current.type == RankingListAdapter.TYPE_NEW
        val chips = if (isNewBook) NEW_BOOK_SORTS else current.periods
        chips.forEach { (label, value) ->
            val active = if (isNewBook) value == newBookSort else value == period
            periodContainer.addView(createChip(label, active) {
                // Stores the chip's value in the state for this board, rebuilds the chips to move
                // the highlight, then reloads from page 1.
                if (isNewBook) newBookSort = value else period = value
                bindChips()
                loadPage(reset = true, forceRefresh = false)
            })
        }
        // The row is hidden only for boards that have neither periods nor sorts.
        periodContainer.visibility = if (chips.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun createChip(label: String, active: Boolean, onClick: () -> Unit): TextView {
        return TextView(requireContext()).apply {
            text = label
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(color(if (active) R.color.white else R.color.app_text_primary))
            background = GradientDrawable().apply {
                cornerRadius = dp(14).toFloat()
                setColor(color(if (active) R.color.colorPrimary else R.color.app_surface))
            }
            setPadding(dp(12), dp(6), dp(12), dp(6))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, dp(8), 0) }
            setOnClickListener { onClick() }
        }
    }

    private fun loadPage(reset: Boolean, forceRefresh: Boolean) {
        // Appends are dropped while loading or after the last page; resets always go ahead.
        if (!reset && (isLoading || !hasMore)) return
        if (reset) {
            generation++
            nextPage = 1
            hasMore = true
            // During a pull refresh the old rows stay until the reply replaces them; any other
            // reset clears them and shows the adapter's loading state at once.
            if (!swipeRefresh.isRefreshing) {
                books.clear()
                emptyView.visibility = View.GONE
                adapter.setLoading(true)
            }
        }
        isLoading = true
        // Page and generation are copied now because both fields may change before the reply
        // arrives.
        val page = nextPage
        val requestGeneration = generation
        val onSuccess: (List<BookItem>) -> Unit = { list -> onRankingLoaded(page, reset, requestGeneration, list) }
        val onError: (Throwable) -> Unit = { error -> onRankingLoadFailed(requestGeneration, reset, error) }
        if (current.type == RankingListAdapter.TYPE_NEW) {
            networkRequestUtil.loadNewBookRanking(page, PAGE_SIZE, newBookSort, forceRefresh, onSuccess, onError)
        } else {
            networkRequestUtil.loadRankingBooks(page, PAGE_SIZE, current.type, period, forceRefresh, onSuccess, onError)
        }
    }

    private fun onRankingLoaded(page: Int, reset: Boolean, requestGeneration: Int, list: List<BookItem>) {
        // A stale reply returns without touching isLoading, which then belongs to the newer
        // request.
        if (requestGeneration != generation || view == null) return
        isLoading = false
        swipeRefresh.isRefreshing = false
        // Clears here for the pull-refresh case, where loadPage kept the old rows.
        if (reset) books.clear()
        // Repeats of books already shown are dropped, so a shifting board cannot list a book twice.
        val shown = books.mapTo(HashSet()) { it.articleId }
        // HashSet.add returns false for an id already present, so this also drops repeats inside
        // the new page itself.
        books.addAll(list.filter { shown.add(it.articleId) })
        nextPage = page + 1
        // Uses the unfiltered size: a full page of 20 means more may follow, even if some rows
        // were dropped as repeats; 19 or fewer ends paging.
        hasMore = list.size >= PAGE_SIZE
        adapter.updateData(books.toList())
        showEmpty(books.isEmpty(), "暂无榜单数据")
    }

    private fun onRankingLoadFailed(requestGeneration: Int, reset: Boolean, error: Throwable) {
        if (requestGeneration != generation || view == null) return
        isLoading = false
        swipeRefresh.isRefreshing = false
        if (reset) {
            // After a failed pull refresh the kept rows are shown again; after any other failed
            // reset the list is empty and the retry message appears.
            adapter.updateData(books.toList())
            showEmpty(books.isEmpty(), "加载失败，下拉重试")
        } else {
            // A failed append stops further paging until a reset.
            hasMore = false
        }
    }

    private fun showEmpty(empty: Boolean, message: String) {
        emptyView.text = message
        emptyView.visibility = if (empty) View.VISIBLE else View.GONE
    }

    private fun color(resId: Int): Int = ContextCompat.getColor(requireContext(), resId)

    /**
     * Truncates instead of rounding: 14 at density 2.75 gives 38.5, which becomes 38.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val ARG_TYPE = "ranking_type"
        private const val DEFAULT_TYPE = RankingListAdapter.TYPE_CLICK
        private const val PAGE_SIZE = 20
        // Number of rows from the end at which the scroll listener starts the next page.
        private const val LOAD_MORE_THRESHOLD = 4

        private val VOTE_PERIODS = listOf("日榜" to "day", "周榜" to "week", "月榜" to "month", "总榜" to "total")
        private val FLOWER_PERIODS = listOf("周榜" to "week", "月榜" to "month", "总榜" to "total")
        private val NEW_BOOK_SORTS = listOf("最新" to "latest", "最热" to "hot")

        // The sidebar follows this order, and the first entry is the fallback board.
        private val OPTIONS = listOf(
            RankingOption(RankingListAdapter.TYPE_CLICK, "点击榜"),
            RankingOption(RankingListAdapter.TYPE_RECOMMEND, "推荐榜", VOTE_PERIODS),
            RankingOption(RankingListAdapter.TYPE_FLOWER, "鲜花榜", FLOWER_PERIODS),
            RankingOption(RankingListAdapter.TYPE_NEW, "新书榜"),
            RankingOption(RankingListAdapter.TYPE_FINISHED, "完本榜"),
            RankingOption(RankingListAdapter.TYPE_FAVORITE, "收藏榜"),
            RankingOption(RankingListAdapter.TYPE_LAST_UPDATE, "最近更新"),
            RankingOption(RankingListAdapter.TYPE_TODAY_RECOMMEND, "今日推荐")
        )

        // The type stored here is read back in onViewCreated to pick the first board.
        fun newInstance(type: Int): RankingFragment {
            return RankingFragment().apply {
                arguments = Bundle().apply { putInt(ARG_TYPE, type) }
            }
        }
    }
}
