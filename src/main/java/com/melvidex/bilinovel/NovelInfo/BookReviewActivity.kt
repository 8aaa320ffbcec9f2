/*
 * Shows one book's reviews as a paged, sortable list, with a second tab that hands chapter
 * comments to BookChapterCommentsPane. Page 1 is served from CommunityFeedCacheStore when present;
 * otherwise loadData starts a coroutine on Dispatchers.IO and applies the response on the main
 * thread. The scroll listener reaches later pages through loadMoreData. The shared state is
 * isLoading, currentPage, totalPages, currentSortBy and listJob. Every reset (swipe refresh, sort
 * change, a successful publish or detail result) cancels listJob, clears isLoading and sets both
 * page counters back to 1 before calling loadData, because loadData returns at once while
 * isLoading is true.
 */
package com.melvidex.bilinovel.NovelInfo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.User.UserDetailActivity
import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BookApiService
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import com.melvidex.bilinovel.utlis.applyStatusBarInsetToTopBar
import com.melvidex.bilinovel.utlis.pauseImageLoadsWhileScrolling
import com.melvidex.bilinovel.utlis.prewarmRecycledPool
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BookReviewActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar

    lateinit var recyclerView: RecyclerView

    lateinit var swipeRefresh: SwipeRefreshLayout

    lateinit var emptyView: View

    private lateinit var fabAdd: FloatingActionButton

    lateinit var progressBar: ProgressBar

    private lateinit var sortToggleGroup: MaterialButtonToggleGroup

    private lateinit var chapters: BookChapterCommentsPane

    private lateinit var pageTabs: TabLayout

    lateinit var adapter: BookReviewAdapter

    private val apiService: BookApiService = RetrofitClient.getInstance().create(BookApiService::class.java)

    /**
     * Read from the "articleId" extra; 0 means the extra was missing, and onCreate then finishes
     * the activity.
     */
    var articleId: Int = 0

    /**
     * The page most recently requested. loadMoreData raises it before the request, and a failed
     * request rolls it back so the next scroll retries the same page.
     */
    private var currentPage = 1

    /**
     * The upper bound for paging. It is reset to 1 on every reset, so no further page loads until
     * page 1 has answered.
     */
    var totalPages = 1

    /**
     * Blocks overlapping requests: the scroll listener, loadMoreData and loadData all check it.
     */
    var isLoading = false

    /**
     * Holds the latest list request so a reset can cancel it before its response replaces the new
     * list.
     */
    private var listJob: Job? = null

    private val pageSize = 10

    /** 与后端 sort 参数一致：time | views | replies */
    var currentSortBy: String = SORT_TIME

    /**
     * Used both for publishing and for opening a review's detail, so RESULT_OK from either screen
     * drops the cached lists and refetches page 1 from the network.
     */
    private val publishReviewLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            CommunityFeedCacheStore.invalidateBookReviewLists(articleId)
            listJob?.cancel()
            // Must be cleared after the cancel, or the following loadData would return without
            // doing anything.
            isLoading = false
            progressBar.visibility = View.GONE
            currentPage = 1
            totalPages = 1
            loadData(forceRefresh = true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scrimColor = ContextCompat.getColor(this, R.color.review_toolbar)
        applyOpaqueSystemBars(scrimColor, lightStatusBar = !ThemeUtils.isEffectiveDarkMode(this))
        setContentView(R.layout.activity_book_review)
        applyStatusBarInsetToTopBar(findViewById<View>(R.id.toolbar))

        // Returns before initViews, so the lateinit views stay unset; the isInitialized checks in
        // onDestroy, onResume and onSaveInstanceState rely on this.
        articleId = intent.getIntExtra("articleId", 0)
        if (articleId == 0) {
            ToastUtils.showToast(this, "参数错误")
            finish()
            return
        }

        initViews()
        setupRecyclerView()
        setupListeners()

        // Falls back to "作品评论" when the name extra is absent or blank.
        toolbar.title = intent.getStringExtra("articleName")?.takeIf { it.isNotBlank() } ?: "作品评论"

        val restoredVolume = savedInstanceState?.getInt("volume") ?: 0
        chapters = BookChapterCommentsPane(
            activity = this,
            api = apiService,
            book = articleId,
            initialVolume = restoredVolume,
        )

        pageTabs = findViewById(R.id.reviewPageTabs)
        // The second argument is true only while the tab count is 0, so only the first tab
        // ("全部书评") starts selected.
        pageTabs.addTab(pageTabs.newTab().setText("全部书评"), pageTabs.tabCount == 0)
        pageTabs.addTab(pageTabs.newTab().setText("全部章评"), pageTabs.tabCount == 0)
        pageTabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Position 1 is the chapter tab; choosing it hides the review list and the sort
                // row, and choosing tab 0 shows them again.
                val showChapters = tab.position == 1
                findViewById<View>(R.id.bookReviewPane).visibility =
                    if (showChapters) View.GONE else View.VISIBLE
                findViewById<View>(R.id.reviewSortRow).visibility =
                    if (showChapters) View.GONE else View.VISIBLE
                findViewById<View>(R.id.bookChaptersPane).visibility =
                    if (showChapters) View.VISIBLE else View.GONE
                if (showChapters) chapters.show()
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Selecting tab 1 here runs the listener above, which restores the pane visibility along
        // with the tab.
        if (savedInstanceState?.getBoolean("chapterTab") == true) {
            pageTabs.getTabAt(1)?.select()
        }

        // Page 1 of the reviews loads even when the chapter tab is restored.
        loadData()

        // Only on a fresh start, so recreating the activity after rotation does not open the
        // publish screen a second time.
        if (savedInstanceState == null &&
            intent.getBooleanExtra(EXTRA_OPEN_ADD_REVIEW, false)
        ) {
            // Posted, so the publish screen opens after onCreate has returned instead of during
            // it.
            fabAdd.post { openPublishReview() }
        }
    }

    override fun onDestroy() {
        if (::chapters.isInitialized) chapters.clear()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Calls chapters.show() again on every resume while the chapter tab is selected.
        if (::pageTabs.isInitialized && pageTabs.selectedTabPosition == 1) {
            chapters.show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::chapters.isInitialized) {
            // These two keys are read back in onCreate as the initial volume and the selected tab.
            outState.putInt("volume", chapters.selectedVolume)
            outState.putBoolean("chapterTab", pageTabs.selectedTabPosition == 1)
        }
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        recyclerView = findViewById(R.id.recyclerView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        emptyView = findViewById(R.id.emptyView)
        fabAdd = findViewById(R.id.fabAdd)
        progressBar = findViewById(R.id.progressBar)
        sortToggleGroup = findViewById(R.id.sortToggleGroup)

        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        // Review clicks open the detail screen through publishReviewLauncher, so an OK result from
        // it reloads the list.
        adapter = BookReviewAdapter(
            onItemClick = { item ->
                val intent = Intent(this, BookReviewDetailActivity::class.java)
                intent.putExtra("articleId", articleId)
                intent.putExtra("topicId", item.topicid)
                publishReviewLauncher.launch(intent)
            },
            onUserClick = { item ->
                openUserDetail(
                    userId = item.posterid,
                    userName = item.poster,
                    avatar = item.avatar,
                    avatarUrl = item.avatarUrl,
                )
            },
            detailListMode = true,
        )

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        recyclerView.addBookReviewDividers()

        // The pool and prewarm calls use the view type the adapter reports for position 0.
        recyclerView.setHasFixedSize(true)
        recyclerView.itemAnimator = null
        recyclerView.setItemViewCacheSize(8)
        recyclerView.recycledViewPool.setMaxRecycledViews(adapter.getItemViewType(0), 16)
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
        recyclerView.pauseImageLoadsWhileScrolling()
        recyclerView.prewarmRecycledPool(adapter.getItemViewType(0), 10)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Loads more when the last visible row is within 3 of the end: with 10 items, last
                // visible index 7 gives 7 >= 7 and a request is made.
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                if (!isLoading && currentPage < totalPages) {
                    if (lastVisibleItem >= totalItemCount - 3) loadMoreData()
                }
            }
        })
    }

    private fun setupListeners() {
        // The same reset as a successful publish result. The progress bar is hidden because the
        // swipe spinner stands in for it.
        swipeRefresh.setOnRefreshListener {
            CommunityFeedCacheStore.invalidateBookReviewLists(articleId)
            listJob?.cancel()
            isLoading = false
            progressBar.visibility = View.GONE
            currentPage = 1
            totalPages = 1
            loadData(forceRefresh = true)
        }

        fabAdd.setOnClickListener { openPublishReview() }

        sortToggleGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            val newSort = when (checkedId) {
                R.id.btnSortViews -> SORT_VIEWS
                R.id.btnSortReplies -> SORT_REPLIES
                else -> SORT_TIME
            }
            if (newSort == currentSortBy) return@addOnButtonCheckedListener
            listJob?.cancel()
            isLoading = false
            progressBar.visibility = View.GONE
            // The cancelled job will never clear the spinner, so it is stopped here.
            swipeRefresh.isRefreshing = false
            currentSortBy = newSort
            currentPage = 1
            totalPages = 1
            recyclerView.scrollToPosition(0)
            // forceRefresh is false, so a cached page 1 for the new sort is shown without a
            // request.
            loadData(forceRefresh = false)
        }
    }

    private fun loadData(forceRefresh: Boolean = false) {
        if (isLoading) return

        // Only page 1 is cached. On a cache hit the method returns before isLoading is set, and
        // totalPages is at least 1.
        if (currentPage == 1 && !forceRefresh) {
            CommunityFeedCacheStore.getBookReviewList(articleId, currentSortBy, 1)?.let { cached ->
                totalPages = cached.totalPages.coerceAtLeast(1)
                adapter.setData(cached.items)
                if (cached.items.isEmpty()) {
                    emptyView.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                } else {
                    emptyView.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                }
                return
            }
            // 无缓存时先清空列表
            adapter.setData(emptyList())
        }

        isLoading = true
        // The progress bar appears only for page 1 without the swipe spinner; later pages load
        // with no indicator.
        if (currentPage == 1 && !swipeRefresh.isRefreshing) {
            progressBar.visibility = View.VISIBLE
        }

        // Captured so the response is applied, cached and rolled back for the page it was
        // requested for.
        val requestPage = currentPage
        listJob = lifecycleScope.launch(Dispatchers.IO) {
            try {
                val response = apiService.getBookReviewList(articleId, requestPage, pageSize, currentSortBy)
                withContext(Dispatchers.Main) {
                    isLoading = false
                    progressBar.visibility = View.GONE
                    swipeRefresh.isRefreshing = false
                    if (response.isSuccessful) {
                        val baseResponse = response.body()
                        if (baseResponse != null && baseResponse.code == 200) {
                            baseResponse.data?.let { data ->
                                totalPages = data.pages.coerceAtLeast(requestPage)
                                if (requestPage == 1) {
                                    // Only page 1 is stored, together with the computed page count
                                    // that a later cache hit restores.
                                    CommunityFeedCacheStore.putBookReviewList(
                                        articleId,
                                        currentSortBy,
                                        1,
                                        data.list,
                                        totalPages,
                                    )
                                    adapter.setData(data.list)
                                } else {
                                    adapter.addData(data.list)
                                }
                                // The empty view is shown only when page 1 is empty; an empty
                                // later page keeps the existing rows.
                                if (requestPage == 1 && data.list.isEmpty()) {
                                    emptyView.visibility = View.VISIBLE
                                    recyclerView.visibility = View.GONE
                                } else {
                                    emptyView.visibility = View.GONE
                                    recyclerView.visibility = View.VISIBLE
                                }
                            }
                        } else {
                            // Example: page 3 fails, currentPage goes back to 2, and the next
                            // scroll raises it to 3 again.
                            if (requestPage > 1) currentPage = requestPage - 1
                            ToastUtils.showToast(
                                this@BookReviewActivity,
                                baseResponse?.message ?: "加载失败",
                            )
                        }
                    } else {
                        if (requestPage > 1) currentPage = requestPage - 1
                        ToastUtils.showToast(this@BookReviewActivity, "网络错误")
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    isLoading = false
                    progressBar.visibility = View.GONE
                    swipeRefresh.isRefreshing = false
                    if (requestPage > 1) currentPage = requestPage - 1
                    ToastUtils.showToast(this@BookReviewActivity, "加载失败: ${e.message}")
                }
            }
        }
    }

    private fun loadMoreData() {
        if (!isLoading && currentPage < totalPages) {
            // Raised before loadData, which requests whatever page currentPage names.
            currentPage++
            loadData()
        }
    }

    private fun openPublishReview() {
        // Returns without opening the publish screen when the token check fails.
        if (!TokenUtils.checkTokenAndPrompt(this)) return
        publishReviewLauncher.launch(BookReviewPublishActivity.createIntent(this, articleId))
    }

    private fun openUserDetail(
        userId: Long,
        userName: String?,
        avatar: Int?,
        avatarUrl: String?,
    ) {
        // Non-positive ids stop here with a toast instead of opening the user screen.
        if (userId <= 0L) {
            ToastUtils.showToast(this, "用户信息暂不可用")
            return
        }
        startActivity(UserDetailActivity.createIntent(this, userId, userName, avatar, avatarUrl))
    }

    /**
     * The sort strings are sent as the backend's sort parameter; EXTRA_OPEN_ADD_REVIEW is the
     * intent key read in onCreate.
     */
    companion object {
        private const val SORT_TIME = "time"
        private const val SORT_VIEWS = "views"
        private const val SORT_REPLIES = "replies"
        const val EXTRA_OPEN_ADD_REVIEW = "openAddReview"
    }
}
