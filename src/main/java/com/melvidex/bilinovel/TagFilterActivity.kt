/*
 * Shows a paged three-column grid of novels matching a set of tags and other filters, with a
 * slide-in drawer for editing those filters. Chips in the drawer only write into mutable fields
 * and then redraw the drawer. Only searchByFilters copies those fields into appliedFilter and
 * restarts the list from page 1. Scrolling near the end calls maybeLoadMoreBooks, which requests
 * the next page of that same snapshot and appends results with duplicates removed. A generation
 * counter, raised on every search, lets the callbacks of a replaced search be ignored.
 */
package com.melvidex.bilinovel

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.melvidex.bilinovel.MainFragmentPager.BookAdapter.HomeBookGridAdapter
import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.http.Service.GetNovelListRequest
import com.melvidex.bilinovel.utlis.ChineseConverter
import com.melvidex.bilinovel.utlis.DrawerFrost
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.clearVersionCheck
import com.melvidex.bilinovel.utlis.drawerBackdropStrength
import com.melvidex.bilinovel.utlis.finishToList
import com.melvidex.bilinovel.utlis.installListBack
import com.melvidex.bilinovel.utlis.setupVersionCheck
import com.melvidex.bilinovel.view.DualRangeSliderView

/**
 * Screen that hosts both the result grid and the filter drawer, and keeps every filter choice as
 * plain fields until the apply button sends them.
 */
class TagFilterActivity : AppCompatActivity() {
    /**
     * A chip option whose null value means no filter on that field; the chip is highlighted when
     * its value equals the current field, so null matches the unfiltered state.
     */
    data class IntFilterOption(val label: String, val value: Int?)

    data class SortFilterOption(val label: String, val value: String)

    /**
     * A word-count bucket where a null bound leaves that side open, so the first entry with both
     * bounds null applies no limit.
     */
    data class WordsFilterOption(
        val label: String,
        val minWords: Int?,
        val maxWords: Int?
    )

    companion object {
        const val EXTRA_FILTER_FULL_FLAG_KEY = "extra_filter_full_flag_key"
        const val EXTRA_FILTER_RGROUP_KEY = "extra_filter_rgroup_key"
        const val EXTRA_TAG_FILTER_KEY = "extra_tag_filter_key"
        /**
         * Sort key used on first open and restored by resetFilters; it matches one of the values
         * in sortOptions.
         */
        private const val DEFAULT_SORT_BY = "postdate"
        /**
         * Default tag match mode; the toggle switches between this value and "any".
         */
        private const val DEFAULT_TAG_MATCH_MODE = "all"
        /**
         * How many items from the end the last visible position may be before the next page is
         * requested.
         */
        private const val LOAD_MORE_VISIBLE_THRESHOLD = 5
        /**
         * Upper limit on selected tags, enforced in toggleSelectedTag.
         */
        private const val MAX_SELECTED_TAGS = 4
        private const val PAGE_SIZE = 20

        /**
         * Builds the launch intent; a null fullFlag or rGroup is left out entirely, so onCreate
         * reads that filter back as null rather than as a number.
         */
        fun newIntent(
            context: Context,
            tag: String,
            fullFlag: Int? = null,
            rGroup: Int? = null
        ): Intent {
            return Intent(context, TagFilterActivity::class.java).apply {
                putExtra(EXTRA_TAG_FILTER_KEY, tag)
                if (fullFlag != null) {
                    putExtra(EXTRA_FILTER_FULL_FLAG_KEY, fullFlag)
                }
                if (rGroup != null) {
                    putExtra(EXTRA_FILTER_RGROUP_KEY, rGroup)
                }
            }
        }
    }
    private lateinit var backButton: ImageView
    private lateinit var headerView: View
    private lateinit var titleView: TextView
    private lateinit var moreTagsButton: TextView
    private lateinit var closeDrawerButton: TextView
    private lateinit var resetFiltersButton: TextView
    private lateinit var applyFiltersButton: TextView
    private lateinit var emptyView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var drawerOverlay: FrameLayout
    private lateinit var backdrop: DrawerFrost
    private lateinit var drawerPanel: View
    private lateinit var drawerTagContainer: FlexboxLayout
    private lateinit var tagMatchModeButton: TextView
    private lateinit var drawerSortContainer: FlexboxLayout
    private lateinit var drawerStatusContainer: FlexboxLayout
    private lateinit var drawerAnimeContainer: FlexboxLayout
    private lateinit var drawerCategoryContainer: FlexboxLayout
    private lateinit var drawerWordsContainer: FlexboxLayout
    private lateinit var ratingRangeView: TextView
    private lateinit var ratingRangeSlider: DualRangeSliderView
    private lateinit var networkRequestUtil: NetworkRequestUtil

    /**
     * Grid adapter that also shows placeholder items while a reset load is running.
     */
    private lateinit var tagFilterAdapter: HomeBookGridAdapter

    /**
     * Current filter choices; null means the field is not filtered. They change with each chip tap
     * but reach the server only when searchByFilters runs.
     */
    private var filterFullFlag: Int? = null
    private var filterAnime: Int? = null
    private var filterRGroup: Int? = null
    private val filteredBooks = mutableListOf<BookItem>()
    /**
     * True while a page request is in flight; blocks further load-more calls until its callback
     * runs.
     */
    private var isLoadingBooks = false
    /**
     * Page number that the next load-more request asks for; set to the loaded page plus one after
     * each success.
     */
    private var nextPage = 1
    /**
     * Cleared when a page comes back empty, when a later page adds nothing new, or when the server
     * reports no data; a reset sets it back to true.
     */
    private var hasMoreBooks = true
    private val selectedTags = mutableListOf<String>()
    private var selectedSortBy = DEFAULT_SORT_BY
    private var selectedTagMatchMode = DEFAULT_TAG_MATCH_MODE
    private var allTags: List<String> = emptyList()
    /**
     * Rating bounds taken from the slider; a handle at either end of 0..10 gives null, which means
     * that side is unbounded.
     */
    private var minRating: Double? = null
    private var maxRating: Double? = null
    private var minWords: Int? = null
    private var maxWords: Int? = null
    /**
     * Index into wordsRangeOptions that drives which word chip is highlighted; minWords and
     * maxWords are copied from that entry.
     */
    private var selectedWordsRangeIndex = 0
    private var isTagDrawerOpen = false
    /**
     * Raised by every searchByFilters call; each request captures the value it started with and
     * drops its callback if the value has changed since.
     */
    private var filterGeneration = 0
    /**
     * Snapshot of the filters at the last search; load-more copies it with a new page number, so
     * drawer edits made since then do not mix into later pages.
     */
    private lateinit var appliedFilter: GetNovelListRequest

    private val statusOptions = listOf(
        IntFilterOption("全部", null),
        IntFilterOption("连载中", 0),
        IntFilterOption("已完结", 1)
    )
    private val animeOptions = listOf(
        IntFilterOption("不限", null),
        IntFilterOption("已动画化", 1),
        IntFilterOption("未动画化", 0)
    )
    private val categoryOptions = listOf(
        IntFilterOption("全部", null),
        IntFilterOption("日本轻小说", 1),
        IntFilterOption("华文轻小说", 2),
        IntFilterOption("Web小说", 3),
        IntFilterOption("轻改漫画", 4),
        IntFilterOption("韩国轻小说", 5)
    )
    private val sortOptions = listOf(
        SortFilterOption("周点击", "weekvisit"),
        SortFilterOption("月点击", "monthvisit"),
        SortFilterOption("日推荐", "dayvote"),
        SortFilterOption("周推荐", "weekvote"),
        SortFilterOption("月推荐", "monthvote"),
        SortFilterOption("最近更新", "lastupdate"),
        SortFilterOption("最新入库", "postdate"),
        SortFilterOption("最早更新", "lastupdate_asc"),
        SortFilterOption("最早入库", "postdate_asc"),
        SortFilterOption("收藏数", "goodnum"),
        SortFilterOption("字数", "words"),
        SortFilterOption("周鲜花", "weekflower"),
        SortFilterOption("月鲜花", "monthflower")
    )
    private val wordsRangeOptions = listOf(
        WordsFilterOption("不限", null, null),
        WordsFilterOption("30万以下", null, 300_000),
        WordsFilterOption("30-50万", 300_000, 500_000),
        WordsFilterOption("50-100万", 500_000, 1_000_000),
        WordsFilterOption("100-200万", 1_000_000, 2_000_000),
        WordsFilterOption("200万以上", 2_000_000, null)
    )
    /**
     * Binds views, reads the starting tag and filters from the intent, wires the drawer and grid,
     * then loads the tag list and the first page. networkRequestUtil must be created before the
     * last two calls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installListBack { onBackNavigation() }
        applyTransparentStatusBar()
        setContentView(R.layout.activity_tag_filter)

        backButton = findViewById(R.id.btnBack)
        headerView = findViewById(R.id.tagFilterHeader)
        titleView = findViewById(R.id.tvTagFilterTitle)
        moreTagsButton = findViewById(R.id.btnMoreTags)
        closeDrawerButton = findViewById(R.id.btnCloseTagDrawer)
        resetFiltersButton = findViewById(R.id.btnResetFilters)
        applyFiltersButton = findViewById(R.id.btnApplyFilters)
        emptyView = findViewById(R.id.tvNoTagData)
        recyclerView = findViewById(R.id.tagFilterList)
        drawerOverlay = findViewById(R.id.tagDrawerOverlay)
        backdrop = DrawerFrost(window, findViewById(R.id.tagFilterContent))
        drawerPanel = findViewById(R.id.tagDrawerPanel)
        drawerTagContainer = findViewById(R.id.drawerTagContainer)
        tagMatchModeButton = findViewById(R.id.btnTagMatchMode)
        drawerSortContainer = findViewById(R.id.drawerSortContainer)
        drawerStatusContainer = findViewById(R.id.drawerStatusContainer)
        drawerAnimeContainer = findViewById(R.id.drawerAnimeContainer)
        drawerCategoryContainer = findViewById(R.id.drawerCategoryContainer)
        drawerWordsContainer = findViewById(R.id.drawerWordsContainer)
        ratingRangeView = findViewById(R.id.tvRatingRange)
        ratingRangeSlider = findViewById(R.id.ratingRangeSlider)
        applyStatusBarInset()

        // A missing or blank tag extra yields null, so the screen starts with no tag selected
        // instead of an empty tag.
        val tag = intent.getStringExtra(EXTRA_TAG_FILTER_KEY)
            .orEmpty()
            .trim()
            .takeIf { it.isNotBlank() }
        if (tag != null) {
            selectedTags.add(tag)
        }
        // getIntExtra needs a default, so hasExtra is checked first to keep an absent extra as
        // null rather than 0.
        filterFullFlag = if (intent.hasExtra(EXTRA_FILTER_FULL_FLAG_KEY)) intent.getIntExtra(EXTRA_FILTER_FULL_FLAG_KEY, 0) else null
        filterRGroup = if (intent.hasExtra(EXTRA_FILTER_RGROUP_KEY)) intent.getIntExtra(EXTRA_FILTER_RGROUP_KEY, 0) else null
        updateHeader()
        setupRangeSliders()
        bindDrawerFilters()
        // Park the drawer off-screen once its real width is known
        drawerPanel.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                if (drawerPanel.width > 0) {
                    drawerPanel.translationX = drawerPanel.width.toFloat()
                    drawerPanel.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            }
        })

        backButton.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        moreTagsButton.setOnClickListener { openTagDrawer() }
        // Switches between the two match modes and redraws the drawer so the button label changes;
        // no search runs until apply.
        tagMatchModeButton.setOnClickListener {
            selectedTagMatchMode = if (selectedTagMatchMode == DEFAULT_TAG_MATCH_MODE) "any" else DEFAULT_TAG_MATCH_MODE
            bindDrawerFilters()
        }
        closeDrawerButton.setOnClickListener { closeTagDrawer() }
        resetFiltersButton.setOnClickListener { resetFilters() }
        // Closing starts the slide-out animation, and the search then runs right away from the
        // current fields.
        applyFiltersButton.setOnClickListener {
            closeTagDrawer()
            searchByFilters()
        }
        drawerOverlay.setOnClickListener { closeTagDrawer() }
        // The empty listener makes the panel clickable, so taps on it are consumed there instead
        // of passing to views beneath it.
        drawerPanel.setOnClickListener { }

        tagFilterAdapter = HomeBookGridAdapter(null)
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        recyclerView.adapter = tagFilterAdapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Checking again when scrolling stops catches cases where onScrolled last fired before
            // a running load had finished.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    maybeLoadMoreBooks()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Zero is included because RecyclerView also reports onScrolled with no movement
                // after layout changes, which lets a short list fill itself.
                if (dy >= 0) {
                    maybeLoadMoreBooks()
                }
            }
        })

        networkRequestUtil = NetworkRequestUtil(lifecycleScope, this)
        loadAvailableTags()
        searchByFilters()
    }

    /**
     * Version checking is set up on resume and cleared on pause, so it only runs while the screen
     * is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        clearVersionCheck()
    }

    override fun onResume() {
        super.onResume()
        setupVersionCheck()
    }

    override fun onDestroy() {
        // The guard avoids reading the lateinit backdrop if it was never assigned, which would
        // throw.
        if (::backdrop.isInitialized) backdrop.clear()
        super.onDestroy()
    }

    /**
     * Back closes an open drawer first; only with the drawer closed does it leave the screen.
     */
    private fun onBackNavigation() {
        if (isTagDrawerOpen) closeTagDrawer() else finishToList()
    }

    /**
     * The header's original top padding is saved once, so each inset pass sets padding to the
     * inset plus that value instead of adding to padding that already holds an inset.
     */
    private fun applyStatusBarInset() {
        val initialTop = headerView.paddingTop
        headerView.setOnApplyWindowInsetsListener { view, insets ->
            view.setPadding(view.paddingLeft, insets.systemWindowInsetTop + initialTop, view.paddingRight, view.paddingBottom)
            insets
        }
        headerView.requestApplyInsets()
    }

    /**
     * Lets content draw behind transparent system bars. In light mode the light-bar flags are
     * added so the status and navigation icons turn dark and stay readable.
     */
    private fun applyTransparentStatusBar() {
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        val flags = if (!ThemeUtils.isEffectiveDarkMode(this@TagFilterActivity)) {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        } else {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
        window.decorView.systemUiVisibility =
            flags
    }

    private fun color(resId: Int): Int = ContextCompat.getColor(this, resId)
    /**
     * Converts dp to pixels and truncates; for example 14 dp at density 2.75 is 38.5, which
     * becomes 38 px.
     */
    private fun dpToPx(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * Builds one rounded, wrap-content chip whose fill, border and text colors depend on active.
     * The label goes through ChineseConverter before it is shown, and the right and bottom margins
     * space chips as they wrap in the FlexboxLayout.
     */
    private fun createTagChip(tag: String, active: Boolean, onClick: () -> Unit): TextView {
        return TextView(this).apply {
            text = ChineseConverter.convert(tag)
            textSize = 12f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(color(if (active) R.color.white else R.color.app_text_primary))
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = dpToPx(14).toFloat()
                setColor(color(if (active) R.color.colorPrimary else R.color.app_surface))
                setStroke(dpToPx(1), color(if (active) R.color.colorPrimary else R.color.app_divider))
            }
            setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6))
            setSingleLine(true)
            isClickable = true
            isFocusable = true
            layoutParams = FlexboxLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, dpToPx(8), dpToPx(8))
            }
            setOnClickListener { onClick() }
        }
    }

    /**
     * Rebuilds every chip row from the current fields. Each chip's click handler changes one field
     * and calls this again, so the highlight always follows state. Nothing is sent to the server
     * from here.
     */
    private fun bindDrawerFilters() {
        drawerSortContainer.removeAllViews()
        sortOptions.forEach { option ->
            drawerSortContainer.addView(createTagChip(option.label, option.value == selectedSortBy) {
                selectedSortBy = option.value
                bindDrawerFilters()
            })
        }

        drawerTagContainer.removeAllViews()
        // The leading tag chip clears the selection and is highlighted only while no tag is
        // selected.
        drawerTagContainer.addView(createTagChip("全部", selectedTags.isEmpty()) {
            clearSelectedTags()
        })
        // Tag chips call updateHeader before redrawing so the header reflects the new selection.
        allTags.forEach { tag ->
            drawerTagContainer.addView(createTagChip(tag, tag in selectedTags) {
                toggleSelectedTag(tag)
                updateHeader()
                bindDrawerFilters()
            })
        }
        tagMatchModeButton.text = tagMatchModeLabel()

        drawerStatusContainer.removeAllViews()
        statusOptions.forEach { option ->
            drawerStatusContainer.addView(createTagChip(option.label, option.value == filterFullFlag) {
                filterFullFlag = option.value
                updateHeader()
                bindDrawerFilters()
            })
        }

        drawerAnimeContainer.removeAllViews()
        animeOptions.forEach { option ->
            drawerAnimeContainer.addView(createTagChip(option.label, option.value == filterAnime) {
                filterAnime = option.value
                updateHeader()
                bindDrawerFilters()
            })
        }

        drawerCategoryContainer.removeAllViews()
        categoryOptions.forEach { option ->
            drawerCategoryContainer.addView(createTagChip(option.label, option.value == filterRGroup) {
                filterRGroup = option.value
                updateHeader()
                bindDrawerFilters()
            })
        }

        drawerWordsContainer.removeAllViews()
        // Word chips are matched by index rather than by value, and both bounds are copied from
        // the tapped entry.
        wordsRangeOptions.forEachIndexed { index, option ->
            drawerWordsContainer.addView(createTagChip(option.label, index == selectedWordsRangeIndex) {
                selectedWordsRangeIndex = index
                minWords = option.minWords
                maxWords = option.maxWords
                bindDrawerFilters()
            })
        }
    }

    private fun updateHeader() {
        titleView.text = "筛选"
    }

    /**
     * Does nothing if the drawer is already open. Otherwise it cancels any running close
     * animation, places the panel at the fully closed offset, shows the backdrop and overlay, and
     * slides the panel to 0.
     */
    private fun openTagDrawer() {
        if (isTagDrawerOpen) return
        isTagDrawerOpen = true
        drawerPanel.animate().cancel()
        drawerPanel.translationX = getTagDrawerClosedOffset()
        backdrop.show()
        drawerOverlay.visibility = View.VISIBLE
        // The animator is shared per view, so the backdrop update listener left by closeTagDrawer
        // is removed here; otherwise the opening slide would keep changing backdrop strength.
        drawerPanel.animate().setUpdateListener(null)
            .translationX(0f)
            .setDuration(180L)
            .start()
    }

    /**
     * Slides the panel back out while the backdrop follows the animation. The overlay and backdrop
     * are removed only at the end.
     */
    private fun closeTagDrawer() {
        if (!isTagDrawerOpen) return
        isTagDrawerOpen = false
        drawerPanel.animate().cancel()
        val closedOffset = getTagDrawerClosedOffset()
        drawerPanel.animate()
            .translationX(closedOffset)
            .setDuration(160L)
            .setUpdateListener { _ ->
                val progress = drawerPanel.translationX / closedOffset
                backdrop.setStrength(drawerBackdropStrength(progress))
            }
            .withEndAction {
                // If the drawer was opened again during the slide-out, the overlay and backdrop
                // are left in place.
                if (!isTagDrawerOpen) {
                    drawerOverlay.visibility = View.GONE
                    backdrop.clear()
                }
            }
            .start()
    }

    // Falls back to the drawer's design width until it has been laid out
    private fun getTagDrawerClosedOffset(): Float {
        // For example, at density 2.0 the fallback is 608 px.
        val fallbackOffset = dpToPx(304)
        return if (drawerPanel.width > 0) drawerPanel.width.toFloat() else fallbackOffset.toFloat()
    }

    /**
     * Fills the tag chip row from the server. Names are trimmed and blank ones dropped. On failure
     * the list is emptied, so only the leading clear chip shows; the drawer is redrawn in both
     * cases.
     */
    private fun loadAvailableTags() {
        networkRequestUtil.getArticleTags(
            {
                allTags = it.mapNotNull { tag -> tag.trim().takeIf { value -> value.isNotBlank() } }
                bindDrawerFilters()
            },
            {
                allTags = emptyList()
                bindDrawerFilters()
            }
        )
    }

    /**
     * Sets the rating slider to 0..10 in steps of 0.1 at full width, then derives the filter
     * fields and label once so they match the slider before any user change.
     */
    private fun setupRangeSliders() {
        ratingRangeSlider.setRange(0f, 10f, 0.1f)
        ratingRangeSlider.setValues(0f, 10f)
        ratingRangeSlider.setOnRangeChanged { _, _ ->
            updateRangeFilters()
            updateRangeLabels()
        }
        updateRangeFilters()
        updateRangeLabels()
    }

    /**
     * Only a handle pulled in from the end becomes a bound; for example 2.5..10 gives minRating
     * 2.5 and maxRating null.
     */
    private fun updateRangeFilters() {
        val ratingMin = ratingRangeSlider.selectedMin
        val ratingMax = ratingRangeSlider.selectedMax
        minRating = if (ratingMin <= 0f) null else ratingMin.toDouble()
        maxRating = if (ratingMax >= 10f) null else ratingMax.toDouble()
    }

    /**
     * Values are scaled by 10 and truncated before formatting; for example 7.36 becomes 73, which
     * formatRating shows as "7.3分".
     */
    private fun updateRangeLabels() {
        val minValue = (ratingRangeSlider.selectedMin * 10).toInt()
        val maxValue = (ratingRangeSlider.selectedMax * 10).toInt()
        ratingRangeView.text = "评分: ${formatRating(minValue)} - ${formatRating(maxValue)}"
    }

    private fun formatRating(value: Int): String {
        return "%.1f分".format(value / 10.0)
    }

    /**
     * Tapping a selected tag removes it. Tapping an unselected tag adds it unless four tags are
     * already selected, in which case a toast is shown and nothing changes.
     */
    private fun toggleSelectedTag(tag: String) {
        if (selectedTags.remove(tag)) {
            return
        }
        if (selectedTags.size >= MAX_SELECTED_TAGS) {
            ToastUtils.showToast(this, "最多选择四个标签")
            return
        }
        selectedTags.add(tag)
    }

    /**
     * Clears the tag selection and redraws the drawer; the list keeps its results until the next
     * search.
     */
    private fun clearSelectedTags() {
        selectedTags.clear()
        updateHeader()
        bindDrawerFilters()
    }

    private fun tagMatchModeLabel(): String {
        return if (selectedTagMatchMode == "any") "任意满足" else "同时满足"
    }

    private fun isDefaultFilters(): Boolean {
        return selectedTags.isEmpty() &&
            filterFullFlag == null &&
            filterAnime == null &&
            filterRGroup == null &&
            minRating == null &&
            maxRating == null &&
            minWords == null &&
            maxWords == null &&
            selectedTagMatchMode == DEFAULT_TAG_MATCH_MODE
    }

    /**
     * Snapshots the filters into appliedFilter and reloads from page 1. The tag list is copied so
     * later chip taps cannot change the request. The first tag, or an empty string, goes in
     * tagName alongside the full list in tagNames.
     */
    private fun searchByFilters() {
        val tagsForRequest = selectedTags.toList()
        val requestTag = tagsForRequest.firstOrNull().orEmpty()
        appliedFilter = GetNovelListRequest(
            page = 1,
            limit = PAGE_SIZE,
            "",
            tagName = requestTag,
            tagNames = tagsForRequest,
            filterFullFlag = filterFullFlag,
            animeFilter = filterAnime,
            filterRGroup = filterRGroup,
            minRating = minRating,
            maxRating = maxRating,
            minWords = minWords,
            maxWords = maxWords,
            sortBy = selectedSortBy,
            tagMatchMode = selectedTagMatchMode
        )
        // Raising the generation before the load makes any callbacks from earlier requests drop
        // themselves.
        filterGeneration++
        loadFilteredBooks(reset = true)
    }

    /**
     * Loads one page of appliedFilter. A reset clears paging state and the list, then shows
     * placeholders and always runs, even with a request in flight. A non-reset call returns early
     * while loading or once paging has ended.
     */
    private fun loadFilteredBooks(reset: Boolean) {
        if (!reset && (isLoadingBooks || !hasMoreBooks)) {
            return
        }

        if (reset) {
            resetPagingState()
            filteredBooks.clear()
            recyclerView.scrollToPosition(0)
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            tagFilterAdapter.setLoading(true, 6)
        }

        isLoadingBooks = true
        // The page number and generation are captured now, because the callbacks run later after
        // the fields may have changed.
        val targetPage = if (reset) 1 else nextPage
        val generation = filterGeneration
        networkRequestUtil.loadLibraryPage(
            appliedFilter.copy(page = targetPage),
            { books ->
                // Drop responses that belong to an earlier filter
                if (generation != filterGeneration) return@loadLibraryPage
                isLoadingBooks = false
                tagFilterAdapter.setLoading(false)
                if (reset) {
                    filteredBooks.clear()
                }
                // Books with a nonzero articleId already in the list, or repeated within this
                // page, are dropped; an articleId of 0 is always kept.
                val existingIds = filteredBooks.mapTo(HashSet(filteredBooks.size)) { it.articleId }
                val newItems = books.filter { book ->
                    book.articleId == 0 || existingIds.add(book.articleId)
                }
                filteredBooks.addAll(newItems)
                nextPage = targetPage + 1
                // Paging stops on an empty page or when a later page adds nothing new. For
                // example, a page 3 of 20 books that are all duplicates gives newItems empty and
                // hasMoreBooks false.
                hasMoreBooks = books.isNotEmpty() && (reset || newItems.isNotEmpty())

                if (filteredBooks.isEmpty()) {
                    showEmpty("暂无符合条件的书籍")
                    return@loadLibraryPage
                }

                emptyView.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
                tagFilterAdapter.updateData(filteredBooks.toList())
                // After the grid updates, checking again lets a page that does not fill the screen
                // pull the next one without any scroll.
                recyclerView.post {
                    maybeLoadMoreBooks()
                }
            },
            { error ->
                if (generation != filterGeneration) return@loadLibraryPage
                isLoadingBooks = false
                tagFilterAdapter.setLoading(false)
                // A failed first page shows the empty message. A load-more failure reported as "No
                // data found" ends paging. Any other failure shows a toast and leaves hasMoreBooks
                // true, so a later scroll retries the same page.
                if (reset) {
                    showEmpty("暂无符合条件的书籍")
                } else if (error.message == "No data found") {
                    hasMoreBooks = false
                } else {
                    ToastUtils.showToast(this, "加载更多失败，请稍后重试")
                }
            }
        )
    }

    private fun resetPagingState() {
        nextPage = 1
        hasMoreBooks = true
        isLoadingBooks = false
    }

    /**
     * Requests the next page when the grid can no longer scroll down or the last visible position
     * is within the threshold of the end. For example, with 40 items, position 35 or higher
     * triggers it.
     */
    private fun maybeLoadMoreBooks() {
        if (isLoadingBooks || !hasMoreBooks) {
            return
        }
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val totalItemCount = layoutManager.itemCount
        if (totalItemCount <= 0) {
            return
        }
        val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
        if (lastVisibleItem == RecyclerView.NO_POSITION) {
            return
        }
        if (!recyclerView.canScrollVertically(1) || lastVisibleItem >= totalItemCount - LOAD_MORE_VISIBLE_THRESHOLD) {
            loadFilteredBooks(reset = false)
        }
    }

    /**
     * Returns every filter field, the slider and the drawer to their defaults. The rating fields
     * are set to null directly, and the results change only when a search runs again.
     */
    private fun resetFilters() {
        selectedTags.clear()
        filterFullFlag = null
        filterAnime = null
        filterRGroup = null
        minRating = null
        maxRating = null
        minWords = null
        maxWords = null
        selectedWordsRangeIndex = 0
        selectedSortBy = DEFAULT_SORT_BY
        selectedTagMatchMode = DEFAULT_TAG_MATCH_MODE
        ratingRangeSlider.setValues(0f, 10f)
        updateRangeLabels()
        updateHeader()
        bindDrawerFilters()
    }

    /**
     * Hides the grid and any placeholders and shows the message in their place; the next
     * successful load makes the grid visible again.
     */
    private fun showEmpty(message: String) {
        tagFilterAdapter.setLoading(false)
        recyclerView.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
        emptyView.text = message
    }

}
