/*
 * Builds a store home page from a looping banner carousel and six ranking sections, each a
 * three-column grid of up to nine books. Once the fragment is resumed, the banner and the first
 * section load at once, and each other section loads when scrolling brings it within 180dp of the
 * viewport. Every request raises pendingHomeRequests and every completion lowers it, stopping the
 * refresh spinner at zero and calling retryIfIdleAndEmpty, which retries once if nothing came
 * back. Pull-to-refresh and network recovery mark every section for a forced reload. A main-thread
 * Handler advances the banner every three seconds while resumed and holding more than one item.
 */
package com.melvidex.bilinovel.MainFragmentPager

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.melvidex.bilinovel.MainActivity
import com.melvidex.bilinovel.MainFragmentPager.BookAdapter.HomeBookGridAdapter
import com.melvidex.bilinovel.MainFragmentPager.BookAdapter.RankingListAdapter
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.SearchActivity
import com.melvidex.bilinovel.TagFilterActivity
import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.MainFragmentPager.Entity.CarouselItem
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.logging.AppOperationLogger
import com.melvidex.bilinovel.utlis.TokenUtils

class BookStoreFragment : Fragment(R.layout.fragment_bookstore), AutoRetryableTab {
    
    private lateinit var bannerViewPager: ViewPager2
    private lateinit var bannerIndicator: TabLayout
    private lateinit var bannerSkeleton: View
    private lateinit var bookstoreScrollView: NestedScrollView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    
    private lateinit var networkRequestUtil: NetworkRequestUtil
    
    /**
     * Kept in bindSection order, so first() is always the today-recommend section that loads
     * eagerly. It is cleared with the view, and an empty list makes the retry entry points return
     * early.
     */
    private val homeSections = mutableListOf<HomeSection>()
    
    // Banner自动轮播
    private val bannerHandler = Handler(Looper.getMainLooper())
    /**
     * Moves one adapter position forward. The page change fires onPageSelected, which calls
     * scheduleBanner, so each advance queues the next one.
     */
    private val bannerRunnable = object : Runnable {
        override fun run() {
            if (!isResumed || bannerAdapter.realItemCount <= 1) return
            bannerViewPager.setCurrentItem(bannerViewPager.currentItem + 1)
        }
    }
    /**
     * Read only by hasHomeData to decide whether the page got any content.
     */
    private var bannerDataCount = 0   // 实际banner数据数量
    private lateinit var bannerAdapter: BannerAdapter
    /**
     * Drops any banner request made while one is in flight, including a forced refresh.
     */
    private var isBannerLoading = false  // 跳过Banner重复请求保护
    /**
     * Counts banner and section requests not yet finished.
     */
    private var pendingHomeRequests = 0
    /**
     * Limits the automatic empty-page retry to once, until a manual refresh or a new view.
     */
    private var hasIdleEmptyRetry = false
    private var hasTriggeredInitialLoad = false

    /**
     * Per-panel load state. hasRequested stops the lazy loader from asking again. needsRefresh
     * makes the next load pass forceRefresh. dataCount holds the size of the last successful
     * result for hasHomeData.
     */
    class HomeSection(
        val panel: View,
        val type: Int,
        val adapter: HomeBookGridAdapter,
        val period: String? = null,
        var hasRequested: Boolean = false,
        var isLoading: Boolean = false,
        var needsRefresh: Boolean = false,
        var dataCount: Int = 0
    )

    companion object {
        private const val RANKING_TYPE_NEW = 2
        private const val RANKING_TYPE_FINISHED = 3
        private const val RANKING_TYPE_FLOWER = 4
        private const val RANKING_TYPE_RECOMMEND = 6
        private const val RANKING_TYPE_LAST_UPDATE = 7
        /**
         * Converted to pixels with the screen density, for example 180 × 2.0 = 360px.
         */
        private const val LAZY_SECTION_THRESHOLD_DP = 180
    }

    /**
     * Sections must be bound before any load, because loadInitialData reads homeSections.first().
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        bindChannelVisibility(view)
        
        // 初始化轮播图
        bannerViewPager = view.findViewById(R.id.bannerViewPager)
        bannerIndicator = view.findViewById(R.id.bannerIndicator)
        bannerSkeleton = view.findViewById(R.id.bannerSkeleton)
        bookstoreScrollView = view.findViewById(R.id.bookstoreScrollView)
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.orange_500))
        // A swipe refresh reloads everything with forceRefresh.
        swipeRefreshLayout.setOnRefreshListener {
            refreshAllData()
        }
        
        // 设置Banner适配器
        bannerAdapter = BannerAdapter(emptyList())
        bannerViewPager.adapter = bannerAdapter
        
        // 监听页面切换更新指示器
        bannerViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Because scheduleBanner removes the pending callback first, a manual swipe restarts
            // the three-second wait instead of stacking timers.
            override fun onPageSelected(position: Int) {
                val realPosition = bannerAdapter.getRealPosition(position)
                updateBannerIndicator(realPosition)
                // 页面切换后重新安排自动轮播
                scheduleBanner()
            }
        })
        
        // 初始化各排行区域
        bindSection(view, R.id.recommendedPanel, "勇者新推", RankingListAdapter.TYPE_TODAY_RECOMMEND)
        bindSection(view, R.id.newBooksPanel, "新书抢鲜", RANKING_TYPE_NEW, onMore = { openTagFilterAction() })
        bindSection(view, R.id.recommendRankingPanel, "推荐榜", RANKING_TYPE_RECOMMEND, "week", { openRecommendRanking() })
        bindSection(view, R.id.flowerRankingPanel, "鲜花榜", RANKING_TYPE_FLOWER, "week", { flowerRankingAction() })
        bindSection(view, R.id.lastUpdatePanel, "最近更新", RANKING_TYPE_LAST_UPDATE, onMore = { openLastUpdateRanking() })
        bindSection(view, R.id.finishedBooksPanel, "人气完本", RANKING_TYPE_FINISHED, onMore = { openTagFilterAction(1) })
        
        // 设置筛选按钮
        view.findViewById<View>(R.id.homeFilter).setOnClickListener { openTagFilterAction() }
        
        // 设置搜索按钮
        view.findViewById<View>(R.id.search).setOnClickListener { onSearchClick(it) }

        // Runs on every scroll change. loadVisibleHomeSections skips sections already requested,
        // so repeated calls start nothing new.
        bookstoreScrollView.setOnScrollChangeListener { _: NestedScrollView, _: Int, _: Int, _: Int, _: Int ->
            loadVisibleHomeSections()
        }
        
        // 初始化网络请求
        networkRequestUtil = NetworkRequestUtil(viewLifecycleOwner.lifecycleScope, requireContext())
        
        // 懒加载：只在 Fragment 处于 resumed 状态时启动首屏加载
        if (isResumed) {
            // If the fragment is already resumed, onResume will not run for this view, so the
            // first load starts here. Otherwise onResume starts it.
            loadInitialData()
        }
    }

    /**
     * Shows the channel tabs only while logged in. The listener is registered only between the
     * view's onStart and onStop. The extra render in onStart picks up changes made while stopped.
     * A null key is what Android passes when the preferences are cleared.
     */
    private fun bindChannelVisibility(root: View) {
        val channelTabs = root.findViewById<View>(R.id.homeChannelTabs)
        val prefs = requireContext().getSharedPreferences("user", Context.MODE_PRIVATE)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
            if (key == null || key == "token") {
                renderChannelVisibility(channelTabs)
            }
        }
        renderChannelVisibility(channelTabs)
        viewLifecycleOwner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                prefs.registerOnSharedPreferenceChangeListener(listener)
                renderChannelVisibility(channelTabs)
            }

            override fun onStop(owner: LifecycleOwner) {
                prefs.unregisterOnSharedPreferenceChangeListener(listener)
            }
        })
    }

    private fun renderChannelVisibility(channelTabs: View) {
        // INVISIBLE rather than GONE keeps the tabs' space in the layout.
        channelTabs.visibility = if (TokenUtils.isLogin(channelTabs.context)) View.VISIBLE else View.INVISIBLE
    }

    
    private fun onSearchClick(view: View) {
        AppOperationLogger.logAction(requireContext(), "bookstore_search_entry_click")
        startActivity(Intent(context, SearchActivity::class.java))
    }

    /**
     * Does nothing with a single banner, since setupBannerIndicator adds no tabs then. takeIf
     * avoids re-selecting a tab that is already selected.
     */
    private fun updateBannerIndicator(realPosition: Int) {
        if (bannerIndicator.tabCount > 1) {
            bannerIndicator.getTabAt(realPosition)?.takeIf { !it.isSelected }?.select()
        }
    }

    /**
     * Tabs are built only for two or more banners. For example, a count of 1 leaves the indicator
     * empty.
     */
    private fun setupBannerIndicator(count: Int) {
        bannerIndicator.removeAllTabs()
        if (count > 1) {
            repeat(count) {
                bannerIndicator.addTab(bannerIndicator.newTab())
            }
        }
    }

    /**
     * Covers the usual path, where the view is created before the fragment resumes.
     */
    override fun onResume() {
        super.onResume()
        if (!hasTriggeredInitialLoad) {
            loadInitialData()
        }
        scheduleBanner()
    }

    /**
     * Stops autoplay while off screen. onResume reschedules it.
     */
    override fun onPause() {
        bannerHandler.removeCallbacks(bannerRunnable)
        super.onPause()
    }

    /**
     * The panels belong to the destroyed view, so sections and counters are reset. A later view
     * then starts a fresh initial load.
     */
    override fun onDestroyView() {
        bannerHandler.removeCallbacks(bannerRunnable)
        bookstoreScrollView.setOnScrollChangeListener(null as NestedScrollView.OnScrollChangeListener?)
        homeSections.clear()
        hasTriggeredInitialLoad = false
        hasIdleEmptyRetry = false
        isBannerLoading = false
        pendingHomeRequests = 0
        bannerDataCount = 0
        super.onDestroyView()
    }

    /** 空闲且无数据时重新请求 */
    override fun retryIfIdleAndEmpty() {
        if (!isAdded || view == null || !::networkRequestUtil.isInitialized) return
        if (homeSections.isEmpty()) return
        if (!hasTriggeredInitialLoad) {
            loadInitialData()
            return
        }
        loadVisibleHomeSections()

        if (pendingHomeRequests > 0 || hasIdleEmptyRetry || hasHomeData()) return

        hasIdleEmptyRetry = true
        hasTriggeredInitialLoad = true
        loadBanner()
        loadSection(homeSections.first())
        loadVisibleHomeSections()
    }

    /**
     * Forces a full reload once the network returns, as long as this view still exists.
     */
    override fun retryAfterNetworkRecovery() {
        if (!isAdded || view == null || homeSections.isEmpty()) return
        refreshAllData()
    }

    /**
     * The post delays the visibility check until after layout. Before that, panel heights are 0
     * and isNearVisible returns false.
     */
    private fun loadInitialData() {
        if (hasTriggeredInitialLoad) return
        hasTriggeredInitialLoad = true
        loadBanner()
        loadSection(homeSections.first())
        bookstoreScrollView.post { onInitialLoadDeferred() }
    }

    /**
     * Every section is marked for a forced reload, but only the first and visible ones load now.
     * The others reload with forceRefresh when scrolled near.
     */
    private fun refreshAllData() {
        hasIdleEmptyRetry = false
        swipeRefreshLayout.isRefreshing = true
        homeSections.forEach { section ->
            section.hasRequested = false
            section.needsRefresh = true
        }
        loadBanner(forceRefresh = true)
        loadSection(homeSections.first())
        loadVisibleHomeSections()
    }

    private fun scheduleBanner() {
        bannerHandler.removeCallbacks(bannerRunnable)
        if (!isResumed || bannerAdapter.realItemCount <= 1) return
        // Autoplay interval in milliseconds.
        bannerHandler.postDelayed(bannerRunnable, 3000)
    }

    /**
     * beginHomeRequest is paired with finishHomeRequest in both callbacks, so every outcome lowers
     * the counter.
     */
    private fun loadBanner(forceRefresh: Boolean = false) {
        if (isBannerLoading) return
        isBannerLoading = true
        beginHomeRequest()
        setBannerLoading(true)
        networkRequestUtil.loadCarousel(
            forceRefresh = forceRefresh,
            onSuccess = ::onBannersLoaded,
            onError = ::onBannerError
        )
    }

    /**
     * The skeleton and the pager swap places. The indicator stays hidden while loading or with one
     * banner or none.
     */
    private fun setBannerLoading(loading: Boolean) {
        bannerSkeleton.visibility = if (loading) View.VISIBLE else View.GONE
        bannerViewPager.visibility = if (loading) View.GONE else View.VISIBLE
        bannerIndicator.visibility = if (loading || bannerAdapter.realItemCount <= 1) View.GONE else View.VISIBLE
    }

    /**
     * An empty list leaves the indicator without tabs and no autoplay. The jump to startPosition
     * is not animated. Indicator tab 0 is selected directly, since that jump may not fire
     * onPageSelected.
     */
    private fun onBannersLoaded(items: List<CarouselItem>) {
        bannerDataCount = items.size
        bannerAdapter.updateData(items)
        bannerHandler.removeCallbacks(bannerRunnable)
        setupBannerIndicator(items.size)
        if (items.isNotEmpty()) {
            bannerViewPager.setCurrentItem(bannerAdapter.startPosition, false)
            updateBannerIndicator(0)
            scheduleBanner()
        }
        setBannerLoading(false)
        isBannerLoading = false
        finishHomeRequest()
    }
    
    /**
     * The adapter is not updated here, so any banners already shown stay in place.
     */
    private fun onBannerError(error: Throwable) {
        
        println("轮播图加载失败: ${error.message ?: "Unknown error"}")
        bannerHandler.removeCallbacks(bannerRunnable)
        setBannerLoading(false)
        isBannerLoading = false
        finishHomeRequest()
    }

    /**
     * Without onMore, the "more" label becomes fixed text and can't be clicked or focused. Nested
     * scrolling is turned off so the outer NestedScrollView handles all scrolling.
     */
    private fun bindSection(root: View, panelId: Int, title: String, type: Int, period: String? = null, onMore: (() -> Unit)? = null) {
        val panel = root.findViewById<View>(panelId)
        val adapter = HomeBookGridAdapter()
        panel.findViewById<TextView>(R.id.homeSectionTitle).text = title
        panel.findViewById<TextView>(R.id.homeSectionMore).apply {
            if (onMore == null) {
                text = "今日推荐"
                isClickable = false
                isFocusable = false
                foreground = null
            } else {
                setOnClickListener { onMore() }
            }
        }
        panel.findViewById<RecyclerView>(R.id.homeSectionBooks).apply {
            layoutManager = GridLayoutManager(context, 3)
            isNestedScrollingEnabled = false
            this.adapter = adapter
        }
        homeSections.add(HomeSection(panel, type, adapter, period))
    }

    /**
     * Does nothing when the host activity is not a MainActivity.
     */
    private fun openRankingPage(type: Int) {
        (activity as? MainActivity)?.openRanking(type)
    }

    private fun flowerRankingAction() = openRankingPage(RANKING_TYPE_FLOWER)

    private fun openRecommendRanking() = openRankingPage(RANKING_TYPE_RECOMMEND)

    private fun openLastUpdateRanking() = openRankingPage(RANKING_TYPE_LAST_UPDATE)

    /**
     * The empty string and the optional full flag go straight to TagFilterActivity.newIntent. The
     * finished-books section passes 1.
     */
    private fun openTagFilterAction(fullFlag: Int? = null) {
        startActivity(TagFilterActivity.newIntent(requireContext(), "", fullFlag))
    }

    /**
     * The guard covers scroll events that arrive before networkRequestUtil exists or after the
     * fragment is detached.
     */
    private fun loadVisibleHomeSections() {
        if (!isAdded || view == null || !::networkRequestUtil.isInitialized) return
        homeSections.forEach { section ->
            if (!section.hasRequested && isNearVisible(section.panel)) {
                loadSection(section)
            }
        }
    }

    /**
     * Widens the viewport by the threshold on both sides. For example, scrollY 1000, viewport
     * height 1500 and threshold 360 give a range of 640 to 2860, so a panel whose top is 2800
     * counts. A panel not yet laid out never counts.
     */
    private fun isNearVisible(target: View): Boolean {
        if (target.height <= 0) return false
        val thresholdPx = (LAZY_SECTION_THRESHOLD_DP * target.resources.displayMetrics.density).toInt()
        val scrollTop = bookstoreScrollView.scrollY
        val viewportBottom = scrollTop + bookstoreScrollView.height + thresholdPx
        val viewportTop = scrollTop - thresholdPx
        return target.top <= viewportBottom && target.bottom >= viewportTop
    }

    /**
     * Reads needsRefresh and clears it before the request, so only this load is forced. A section
     * already loading is left alone, even during a refresh.
     */
    private fun loadSection(section: HomeSection) {
        if (section.isLoading) return
        section.hasRequested = true
        section.isLoading = true
        val forceRefresh = section.needsRefresh
        section.needsRefresh = false
        section.adapter.setLoading(true)
        beginHomeRequest()

        // Nine books fill three rows of the three-column grid.
        networkRequestUtil.loadRankingBooks(
            limit = 9,
            type = section.type,
            period = section.period,
            forceRefresh = forceRefresh,
            onSuccess = { books -> onSectionLoaded(section, books) },
            onError = { error -> onSectionError(section, error) }
        )
    }

    /**
     * The post re-checks visibility after the new items change the layout, since panels below may
     * now lie inside the range.
     */
    private fun onSectionLoaded(section: HomeSection, books: List<BookItem>) {
        section.dataCount = books.size
        section.adapter.updateData(books)
        section.isLoading = false
        finishHomeRequest()
        bookstoreScrollView.post { onSectionLoadedLater() }
    }

    /**
     * Loading is switched off without new data. hasRequested stays true, so scrolling alone won't
     * retry this section; a refresh or the empty-page retry will.
     */
    private fun onSectionError(section: HomeSection, error: Throwable) {
        println("书城分区加载失败(type=${section.type}): ${error.message ?: "Unknown error"}")
        section.adapter.setLoading(false)
        section.isLoading = false
        finishHomeRequest()
        bookstoreScrollView.post { onSectionErrorLater() }
    }

    private fun beginHomeRequest() { pendingHomeRequests += 1 }

    private fun finishHomeRequest() {
        // Clamped at 0 so an extra completion can't push the count negative and keep the spinner
        // on.
        pendingHomeRequests = maxOf(0, pendingHomeRequests - 1)
        if (pendingHomeRequests == 0) {
            swipeRefreshLayout.isRefreshing = false
        }
        retryIfIdleAndEmpty()
    }

    /**
     * True once the banner or any section has returned at least one item.
     */
    private fun hasHomeData(): Boolean = bannerDataCount > 0 || homeSections.any { it.dataCount > 0 }

    /**
     * Each of these three deferred hooks only re-runs the lazy visibility check.
     */
    private fun onInitialLoadDeferred() { loadVisibleHomeSections() }

    private fun onSectionLoadedLater() { loadVisibleHomeSections() }

    private fun onSectionErrorLater() { loadVisibleHomeSections() }

}
