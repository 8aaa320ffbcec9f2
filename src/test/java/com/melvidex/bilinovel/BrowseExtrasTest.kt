/*
 * Drives the ranking tab, the bookstore home, SearchActivity and TagFilterActivity against
 * StandIn.server under Robolectric. layOut forces the window to a tall fixed size so lists bind
 * many rows, and textsOf walks the view tree for TextViews with a given id. child finds a direct
 * child by its text, and SEED limits checks to four known books, so extra server books don't
 * change results. Tests tap views, then poll with StandIn.idleUntil until titles match. Started
 * activities are read from the shadow's nextStartedActivity, and requests are counted through the
 * server's request log.
 */
package com.melvidex.bilinovel

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.google.android.flexbox.FlexboxLayout
import com.melvidex.bilinovel.MainFragmentPager.BookshelfFragment
import com.melvidex.bilinovel.view.CustomBottomNavigationView
import com.melvidex.bilinovel.view.DualRangeSliderView
import com.melvidex.bilinovel.utlis.SearchHistoryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Ranking tab sort/tag/refresh/back, the bookstore's links, search shortcuts and the tag filter's drawer. */
@RunWith(RobolectricTestRunner::class)
class BrowseExtrasTest {
    companion object {
        /**
         * Reading StandIn.server before any test runs its initialisation first.
         */
        @JvmStatic @BeforeClass fun server() { StandIn.server }
        /**
         * The four books the checks look for; ranking and filter titles outside this set are
         * dropped before comparing.
         */
        private val SEED = setOf("星屑图书馆", "放学后的炼金术", "深渊迷宫的回声", "银河便利店")
    }

    private fun layOut(activity: Activity) {
        val root = activity.window.decorView
        // An exact 1080 by 9000 px measure lays out far more rows than a screen would, so every
        // seed row is attached and findable.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(9000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 9000)
    }

    /** TextViews with [id] under [root], in layout order, after laying the window out. */
    private fun textsOf(activity: Activity, root: View, id: Int): List<TextView> {
        layOut(activity)
        // Depth-first, children in index order, so the result follows layout order.
        fun walk(v: View): List<TextView> = when {
            v.id == id && v is TextView -> listOf(v)
            v is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
            else -> emptyList()
        }
        return walk(root)
    }

    /**
     * Looks at direct children only and returns the first exact text match, or null, so polling
     * lambdas can keep waiting.
     */
    private fun child(group: ViewGroup, text: String): TextView? =
        (0 until group.childCount).map { group.getChildAt(it) }.filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    private fun main(tab: Int? = null): MainActivity {
        // Logs in before the activity is built; with tab null the default home screen with the
        // bookstore panels stays shown.
        StandIn.logIn("reader", 1001)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tab?.let { activity.findViewById<CustomBottomNavigationView>(R.id.bottomNavigationView).selectedItemId = it }
        return activity
    }

    private fun rankingTitles(activity: Activity) =
        textsOf(activity, activity.findViewById(R.id.rankingRecyclerView), R.id.rankingBookTitle).map { it.text.toString() }.filter { it in SEED }

    @Test
    fun newBookBoardSortsByLatestOrHottest() {
        val activity = main(R.id.menu_ranking)
        // The 新书榜 entry in the ranking sidebar.
        child(activity.findViewById(R.id.rankingSidebarContainer), "新书榜")!!.performClick()
        assertTrue(StandIn.idleUntil { rankingTitles(activity).size == 4 })
        // The default order of the new-book board for the four seed books.
        assertEquals(listOf("银河便利店", "深渊迷宫的回声", "星屑图书馆", "放学后的炼金术"), rankingTitles(activity))
        // 最热 switches the same board to hottest order.
        child(activity.findViewById<LinearLayout>(R.id.rankingPeriodContainer), "最热")!!.performClick()
        val hot = listOf("放学后的炼金术", "星屑图书馆", "深渊迷宫的回声", "银河便利店")
        // On failure the message shows the titles actually listed.
        assertTrue(rankingTitles(activity).toString(), StandIn.idleUntil { rankingTitles(activity) == hot })
    }

    @Test
    fun aRankingRowsTagOpensTheTagFilter() {
        val activity = main(R.id.menu_ranking)
        // The chip is looked up again on every poll, after a fresh layout, because tags appear
        // only once rows bind; it is the first child of the first tag box found.
        val chip = {
            layOut(activity)
            activity.findViewById<FlexboxLayout>(R.id.rankingTagContainer)?.getChildAt(0) as? TextView
        }
        assertTrue(StandIn.idleUntil { rankingTitles(activity).isNotEmpty() && chip() != null })
        val tag = chip()!!
        tag.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TagFilterActivity::class.java.name, started.component?.className)
        // The chip's own text is passed on as the tag to filter by.
        assertEquals(tag.text.toString(), started.getStringExtra(TagFilterActivity.EXTRA_TAG_FILTER_KEY))
    }

    @Test
    fun refreshingTheBoardReloadsItFromTheServer() {
        val activity = main(R.id.menu_ranking)
        assertTrue(StandIn.idleUntil { rankingTitles(activity).isNotEmpty() })
        // Counts logged requests ending in novel/getRanking, so a reload shows up as a higher
        // count.
        val rankingRequests = { StandIn.server.requestLog().count { it.endsWith("novel/getRanking") } }
        val before = rankingRequests()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.rankingSwipeRefresh)
        // A pull ends with the spinner shown and the layout's refresh listener called (once its
        // view animation ends, which Robolectric never draws), so both steps are done here.
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Needs both a new ranking request and the spinner switched off again by the screen.
        assertTrue(StandIn.idleUntil { rankingRequests() > before && !swipe.isRefreshing })
        assertTrue(rankingTitles(activity).isNotEmpty())
    }

    @Test
    fun backFromRankingReturnsToTheTabItWasOpenedFrom() {
        val activity = main(R.id.menu_bookshelf)
        val nav = activity.findViewById<CustomBottomNavigationView>(R.id.bottomNavigationView)
        // The ranking tab is opened from the bookshelf tab.
        nav.selectedItemId = R.id.menu_ranking
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(R.id.menu_bookshelf, nav.selectedItemId)
        // Checks the shown fragment as well as the selected navigation item.
        assertTrue(activity.supportFragmentManager.primaryNavigationFragment is BookshelfFragment)
    }

    @Test
    fun bookstoreMoreLinksOpenTheirBoardOrTheFilter() {
        val activity = main()
        // Each panel holds its own homeSectionMore view, so the lookup is scoped to the given
        // panel.
        val more = { panel: Int -> activity.findViewById<View>(panel).findViewById<View>(R.id.homeSectionMore) }
        more(R.id.flowerRankingPanel).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("鲜花榜", activity.findViewById<TextView>(R.id.rankingTitle).text.toString())
        // Back returns to the bookstore so the next panel's link is reachable.
        activity.onBackPressedDispatcher.onBackPressed()
        more(R.id.lastUpdatePanel).performClick()
        assertEquals("最近更新", activity.findViewById<TextView>(R.id.rankingTitle).text.toString())
        activity.onBackPressedDispatcher.onBackPressed()
        more(R.id.finishedBooksPanel).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TagFilterActivity::class.java.name, started.component?.className)
        // The finished-books link opens the filter with full flag 1.
        assertEquals(1, started.getIntExtra(TagFilterActivity.EXTRA_FILTER_FULL_FLAG_KEY, -1))
    }

    @Test
    fun aCarouselSlideOpensItsBook() {
        val activity = main()
        val pager = activity.findViewById<ViewPager2>(R.id.bannerViewPager)
        // Waits until the banner adapter has at least one slide.
        assertTrue(StandIn.idleUntil { (pager.adapter?.itemCount ?: 0) > 0 })
        // A slide is found by its description containing the book title.
        val slide = { textsOf(activity, pager, R.id.bannerDesc).firstOrNull { it.text.contains("星屑图书馆") } }
        assertTrue(StandIn.idleUntil { slide() != null })
        (slide()!!.parent as View).let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.hasOnClickListeners() } }.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(NovelInfoActivity::class.java.name, started.component?.className)
        // The slide opens book 1's info screen.
        assertEquals(1, started.getIntExtra("articleId", -1))
    }

    /**
     * Builds SearchActivity, then runs prepare on it; every call here uses the default no-op.
     */
    private fun search(prepare: (SearchActivity) -> Unit = {}): SearchActivity =
        Robolectric.buildActivity(SearchActivity::class.java).setup().get().also(prepare)

    private fun resultTitles(activity: SearchActivity) =
        textsOf(activity, activity.findViewById(R.id.novelList), R.id.bookTitle).map { it.text.toString() }

    @Test
    fun aHistoryEntryTappedSearchesAgain() {
        // Stored before the activity starts, so the history list shows it when the activity opens.
        SearchHistoryManager(RuntimeEnvironment.getApplication()).addSearchHistory("便利店")
        val activity = search()
        val entry = { textsOf(activity, activity.findViewById(R.id.rv_search_history), R.id.tv_keyword).firstOrNull() }
        assertTrue(StandIn.idleUntil { entry() != null })
        (entry()!!.parent as View).performClick()
        assertTrue(StandIn.idleUntil { resultTitles(activity) == listOf("银河便利店") })
        // The tapped keyword is also put back into the search box.
        assertEquals("便利店", activity.findViewById<TextView>(R.id.searchBox).text.toString())
    }

    @Test
    fun aHotKeywordTappedSearchesIt() {
        val activity = search()
        val hot = activity.findViewById<FlexboxLayout>(R.id.hotSearchContainer)
        assertTrue(StandIn.idleUntil { child(hot, "炼金术") != null })
        child(hot, "炼金术")!!.performClick()
        assertTrue(StandIn.idleUntil { resultTitles(activity) == listOf("放学后的炼金术") })
        // The searched keyword becomes the newest history entry.
        assertEquals("炼金术", SearchHistoryManager(activity).getSearchHistory().first())
    }

    @Test
    fun aTagOnASearchResultOpensTheTagFilter() {
        val activity = search()
        activity.findViewById<TextView>(R.id.searchBox).text = "星屑"
        // The search button submits the keyword typed into the box.
        activity.findViewById<View>(R.id.search).performClick()
        // Looks in the first bound result row's tag box for the 魔法 chip, laying out again on each
        // poll.
        val chip = {
            layOut(activity)
            val box = activity.findViewById<RecyclerView>(R.id.novelList).findViewById<FlexboxLayout>(R.id.bookTagLinearLayout)
            box?.let { child(it, "魔法") }
        }
        assertTrue(StandIn.idleUntil { chip() != null })
        chip()!!.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TagFilterActivity::class.java.name, started.component?.className)
        assertEquals("魔法", started.getStringExtra(TagFilterActivity.EXTRA_TAG_FILTER_KEY))
    }

    /**
     * An empty tag opens the filter without a starting tag.
     */
    private fun filter(tag: String = ""): TagFilterActivity =
        Robolectric.buildActivity(TagFilterActivity::class.java, TagFilterActivity.newIntent(RuntimeEnvironment.getApplication(), tag)).setup().get()

    /**
     * Titles are trimmed, blanks dropped, and duplicates merged into a set.
     */
    private fun filterTitles(activity: Activity) =
        textsOf(activity, activity.findViewById(R.id.tagFilterList), R.id.bookTitle).map { it.text.toString().trim() }.filter { it.isNotBlank() }.toSet()

    /** Opens the drawer, taps [chip] in [container], applies, and waits for exactly [expected] among the seed books. */
    private fun apply(activity: TagFilterActivity, container: Int?, chip: String?, expected: Set<String>) {
        activity.findViewById<View>(R.id.btnMoreTags).performClick()
        // A null container skips the chip tap, so only drawer settings made beforehand, such as
        // the slider, are applied.
        if (container != null) child(activity.findViewById(container), chip!!)!!.performClick()
        activity.findViewById<View>(R.id.btnApplyFilters).performClick()
        // Passes when every expected title shows and no other seed title does; books outside SEED
        // are ignored.
        val ok = { filterTitles(activity).let { it.containsAll(expected) && (SEED - expected).none(it::contains) } }
        assertTrue(filterTitles(activity).toString(), StandIn.idleUntil(ok))
    }

    @Test
    fun categoryKeepsOnlyBooksOfThatGroup() {
        val activity = filter()
        // Waits for the unfiltered list to hold all four seed books before filtering.
        assertTrue(StandIn.idleUntil { filterTitles(activity).containsAll(SEED) })
        // 日本轻小说 leaves only 深渊迷宫的回声 among the seeds.
        apply(activity, R.id.drawerCategoryContainer, "日本轻小说", setOf("深渊迷宫的回声"))
    }

    @Test
    fun ratingRangeSliderKeepsBooksRatedInsideIt() {
        val activity = filter()
        assertTrue(StandIn.idleUntil { filterTitles(activity).containsAll(SEED) })
        // Sets the range to 4.3 through 10; the label shows one decimal, so 10f reads "10.0分".
        activity.findViewById<DualRangeSliderView>(R.id.ratingRangeSlider).setValues(4.3f, 10f)
        assertEquals("评分: 4.3分 - 10.0分", activity.findViewById<TextView>(R.id.tvRatingRange).text.toString())
        // Of the seed books, only 星屑图书馆 stays inside that range.
        apply(activity, null, null, setOf("星屑图书馆"))
    }

    @Test
    fun wordCountRangeKeepsBooksOfThatLength() {
        val activity = filter()
        assertTrue(StandIn.idleUntil { filterTitles(activity).containsAll(SEED) })
        activity.findViewById<View>(R.id.btnMoreTags).performClick()
        child(activity.findViewById(R.id.drawerWordsContainer), "30-50万")!!.performClick()
        activity.findViewById<View>(R.id.btnApplyFilters).performClick()
        // 30-50万 matches no book, so the empty message becomes visible.
        assertTrue(StandIn.idleUntil { activity.findViewById<TextView>(R.id.tvNoTagData).let { it.visibility == View.VISIBLE && it.text == "暂无符合条件的书籍" } })
        // Picking 30万以下 afterwards brings all four seed books back.
        apply(activity, R.id.drawerWordsContainer, "30万以下", SEED)
    }

    @Test
    fun aShortFirstPageAsksForTheNextAndStopsWhenItIsEmpty() {
        // Counts searchNovel requests, so this test's page loads can be told apart from earlier
        // ones.
        val searches = { StandIn.server.requestLog().count { it.endsWith("novel/searchNovel") } }
        val before = searches()
        val activity = filter("日常")
        // Exactly two requests: the short first page asks for the next page, and that one lists no
        // further seed books.
        assertTrue(StandIn.idleUntil { searches() == before + 2 && filterTitles(activity) == setOf("星屑图书馆", "银河便利店") })
        activity.findViewById<RecyclerView>(R.id.tagFilterList).scrollBy(0, 500)
        // Ten rounds of idling and short sleeps give any load started by the scroll time to reach
        // the server.
        repeat(10) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(50) }
        // The count is unchanged after scrolling, so no third page was asked for.
        assertEquals(before + 2, searches())
    }
}
