package com.melvidex.bilinovel.NovelInfo

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.NovelVotesRequest
import com.melvidex.bilinovel.http.Service.VoteApiService
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import com.melvidex.bilinovel.utlis.applyStatusBarInsetToTopBar
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.ToastUtils
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 作品互动记录页面
 */
class InteractionActivity : AppCompatActivity() {

    // ========== 标签类型 ==========
    enum class Tab(val type: String) {
        /**
         * The type string is sent as the request's type parameter.
         */
        RECOMMEND("poll"),   // 推荐
        RATING("rate"),      // 评分
        FLOWER("flower")     // 鲜花
    }

    // ========== 数据成员 ==========
    private val voteApiService: VoteApiService =
        RetrofitClient.getInstance().create(VoteApiService::class.java)

    private var articleId: Int = -1  // 作品ID，从 Intent 获取

    private var currentTab: Tab = Tab.RECOMMEND

    private val adapter = InteractionRecordAdapter()   // 列表适配器

    // 分页状态
    private val pageSize: Int = 20                     // 每页条数
    private var currentPage: Int = 1                   // 当前加载的页码（从1开始）
    private var hasMore: Boolean = true                // 是否还有更多数据
    private var isLoading: Boolean = false             // 是否正在加载
    private var loadJob: Job? = null                   // 加载协程
    private var requestGeneration: Long = 0           // 快速切 Tab 时避免旧请求覆盖新结果

    // 视图引用
    private lateinit var tabRecommend: TextView
    private lateinit var tabRating: TextView
    private lateinit var tabFlower: TextView
    private lateinit var tabRecommendContainer: View
    private lateinit var tabRatingContainer: View
    private lateinit var tabFlowerContainer: View
    private lateinit var indicatorRecommend: View
    private lateinit var indicatorRating: View
    private lateinit var indicatorFlower: View
    private lateinit var rvRecords: RecyclerView
    private lateinit var loadingLayout: View
    private lateinit var emptyLayout: View
    private lateinit var tvEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyOpaqueSystemBars(ContextCompat.getColor(this, R.color.app_surface), isLight = !ThemeUtils.isEffectiveDarkMode(this))
        // 获取 articleId 参数
        articleId = intent.getIntExtra("articleId", -1)
        // The default of -1 and any id below 1 are rejected. Returning before setContentView means
        // the lateinit views are never used.
        if (articleId < 1) {
            ToastUtils.showToast(this, "参数错误")
            finish()
            return
        }

        setContentView(R.layout.activity_interaction)
        applyStatusBarInsetToTopBar(findViewById<View>(R.id.toolbar))
        initViews()
        setupListeners()
        selectTab(Tab.RECOMMEND)
    }


    /**
     * 初始化视图
     */
    private fun initViews() {
        // 工具栏返回按钮
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        // 标签页
        tabRecommend = findViewById(R.id.tabRecommend)
        tabFlower = findViewById(R.id.tabFlower)
        tabRating = findViewById(R.id.tabRating)
        tabRecommendContainer = findViewById(R.id.tabRecommendContainer)
        tabRatingContainer = findViewById(R.id.tabRatingContainer)
        tabFlowerContainer = findViewById(R.id.tabFlowerContainer)
        indicatorRecommend = findViewById(R.id.indicatorRecommend)
        indicatorRating = findViewById(R.id.indicatorRating)
        indicatorFlower = findViewById(R.id.indicatorFlower)

        // 列表 + 状态视图
        rvRecords = findViewById(R.id.rvRecords)
        loadingLayout = findViewById(R.id.loadingLayout)
        emptyLayout = findViewById(R.id.emptyLayout)
        tvEmpty = findViewById(R.id.tvEmpty)

        // 配置 RecyclerView
        rvRecords.layoutManager = LinearLayoutManager(this)
        rvRecords.adapter = adapter
        // 滚动监听，实现上拉加载更多
        rvRecords.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // 向下滚动且接近底部时触发加载
                if (dy > 0) {
                    val layoutManager = rv.layoutManager as LinearLayoutManager
                    val lastVisible = layoutManager.findLastVisibleItemPosition()
                    val totalItem = layoutManager.itemCount
                    // Loads ahead of the end. With 40 items it triggers once position 37 is
                    // visible.
                    if (!isLoading && hasMore && lastVisible >= totalItem - 3) {
                        // 预留3项的缓冲，提前预加载
                        loadRecords(isRefresh = false)
                    }
                }
            }
        })
    }

    /**
     * 设置监听器
     */
    private fun setupListeners() {
        tabRecommendContainer.setOnClickListener { selectTab(Tab.RECOMMEND) }
        tabRatingContainer.setOnClickListener { selectTab(Tab.RATING) }
        tabFlowerContainer.setOnClickListener { selectTab(Tab.FLOWER) }
        // 点击空布局重新加载
        emptyLayout.setOnClickListener { loadRecords(isRefresh = true) }
    }

    /**
     * 切换标签页，重置状态并加载数据
     *
     * @param tab 目标标签页
     */
        private fun selectTab(tab: Tab) {
        currentTab = tab
        // 更新标签页颜色
        val colorSelected = ContextCompat.getColor(this, R.color.orange_500)
        val colorUnselected = ContextCompat.getColor(this, R.color.app_text_secondary)
        tabRecommend.setTextColor(if (tab == Tab.RECOMMEND) colorSelected else colorUnselected)
        tabRating.setTextColor(if (tab == Tab.RATING) colorSelected else colorUnselected)
        tabFlower.setTextColor(if (tab == Tab.FLOWER) colorSelected else colorUnselected)
        // 更新字体粗细
        tabRecommend.setTypeface(null, if (tab == Tab.RECOMMEND) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        tabRating.setTypeface(null, if (tab == Tab.RATING) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        tabFlower.setTypeface(null, if (tab == Tab.FLOWER) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        // 更新指示器可见性
        indicatorRecommend.visibility = if (tab == Tab.RECOMMEND) View.VISIBLE else View.INVISIBLE
        indicatorRating.visibility = if (tab == Tab.RATING) View.VISIBLE else View.INVISIBLE
        indicatorFlower.visibility = if (tab == Tab.FLOWER) View.VISIBLE else View.INVISIBLE
        // 重置分页并加载
        currentPage = 1
        hasMore = true
        loadRecords(isRefresh = true)
    }

    /**
     * 加载互动记录
     *
     * @param isRefresh 是否为刷新（重置列表和页码）
     */
    private fun loadRecords(isRefresh: Boolean) {
        // A refresh always goes ahead and supersedes any load in flight. A load-more is skipped
        // while loading or after the last page.
        if (!isRefresh && (isLoading || !hasMore)) return
        // Bumping the generation before cancelling marks every earlier job as stale, so its late
        // response, error or finally block no longer touches the shared state.
        val generation = ++requestGeneration
        loadJob?.cancel()

        // The tab type is captured now, so the request matches the tab that was current when it
        // started.
        val tabType = currentTab.type
        // currentPage advances only on success, so a failed load-more asks for the same page again
        // next time.
        val pageToLoad = if (isRefresh) 1 else currentPage + 1

        // 标记加载中
        isLoading = true

        if (isRefresh) {
            // 刷新：重置状态，显示加载 UI
            currentPage = 1
            hasMore = true
            // The old tab's rows are cleared at once so they never show under the new tab while it
            // loads.
            adapter.setData(emptyList())
            showLoading()
        } else {
            // 加载更多：在列表末尾显示加载指示
            adapter.setFooterVisible(true)
        }

        loadJob = lifecycleScope.launch {
            try {
                val request = NovelVotesRequest(articleId)
                val response = voteApiService.getInteractionRecords(
                    request,
                    tabType,
                    pageToLoad,
                    pageSize
                )

                // The request suspends, so the tab or a refresh may have changed meanwhile. A
                // stale result is dropped so it cannot overwrite the newer list.
                if (generation != requestGeneration) return@launch
                val body = response.body()
                if (response.isSuccessful && body != null && body.code == 200) {
                    // Missing data counts as an empty page, which also ends paging.
                    val rawList = body.data ?: emptyList()

                    if (isRefresh) {
                        adapter.setData(rawList)
                    } else {
                        adapter.appendData(rawList)
                    }

                    currentPage = pageToLoad
                    // A full page means more may follow. With 20 items page 2 is requested, with 7
                    // paging stops. If the total is an exact multiple of 20, one extra request
                    // returns an empty page.
                    hasMore = rawList.size == pageSize

                    // The empty state depends on the whole accumulated list, not just this page.
                    showResult(adapter.itemCountData() == 0)
                } else {
                    val message = body?.message ?: "加载失败，请稍后重试"
                    showFailure(isRefresh, message)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a superseded job ends quietly instead of reaching
                // the generic handler and showing a failure toast.
                throw e
            } catch (e: Exception) {
                if (generation != requestGeneration) return@launch
                showFailure(isRefresh, "加载失败，请稍后重试")
            } finally {
                // Only the newest request clears the loading state. A cancelled older job running
                // its finally block must not hide the loading view of the request that replaced
                // it.
                if (generation == requestGeneration) {
                    isLoading = false
                    adapter.setFooterVisible(false)
                    loadingLayout.visibility = View.GONE
                }
            }
        }
    }

    private fun showLoading() {
        loadingLayout.visibility = View.VISIBLE
        rvRecords.visibility = View.GONE
        emptyLayout.visibility = View.GONE
    }

    private fun showResult(isEmpty: Boolean) {
        loadingLayout.visibility = View.GONE
        if (isEmpty) {
            tvEmpty.text = emptyTextForTab(currentTab)
            emptyLayout.visibility = View.VISIBLE
            rvRecords.visibility = View.GONE
        } else {
            emptyLayout.visibility = View.GONE
            rvRecords.visibility = View.VISIBLE
        }
    }

    private fun showFailure(isRefresh: Boolean, message: String) {
        ToastUtils.showToast(this, message)
        // A failed load-more keeps the rows already shown and only shows the toast.
        if (isRefresh) {
            tvEmpty.text = "加载失败，点击重试"
            emptyLayout.visibility = View.VISIBLE
            rvRecords.visibility = View.GONE
        }
    }

    /**
     * 根据标签页返回对应的空数据提示文本
     */
    private fun emptyTextForTab(tab: Tab): String {
        return when (tab) {
            Tab.RECOMMEND -> "暂无推荐票哦~"
            Tab.RATING -> "暂无评分哦~"
            Tab.FLOWER -> "暂无送花哦~"
        }
    }

}
