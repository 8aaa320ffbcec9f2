/*
 * Robolectric tests drive the bookshelf tab of MainActivity and the novel detail page against
 * StandIn.server, which is reset before every test with "reader" (uid 1001) logged in. Every
 * activity controller built here is kept in pages so it can be torn down after the test. Shelf
 * tests seed books through BookshelfRepository or bookmark prefs before the tab opens, then read
 * rows from the RecyclerView. Detail tests open a book by articleId, wait for it to load, and use
 * follow to build whichever activity the page started next. Waiting is done on the main looper,
 * either by a fixed span (idleFor) or until a condition holds (waitFor).
 */
package com.melvidex.bilinovel

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.melvidex.bilinovel.Bookshelf.BookshelfRepository
import com.melvidex.bilinovel.Bookshelf.Entity.AddBookcaseRequest
import com.melvidex.bilinovel.NovelInfo.BookFansActivity
import com.melvidex.bilinovel.NovelInfo.EggGiftBottomSheetFragment
import com.melvidex.bilinovel.utlis.BookmarkManager
import com.melvidex.bilinovel.view.CustomBottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Bookshelf tab search, sort and history delete; the detail page's eggs exchange, fans, creator, recommendations and menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class ShelfAndDetailExtrasTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Controllers in launch order; closePages pauses, stops and destroys each one so no page
     * outlives its test.
     */
    private val pages = mutableListOf<ActivityController<*>>()

    @Before
    fun fresh() {
        // Every test starts from a reset server with the reader account logged in; a test that
        // needs another account must log in again.
        StandIn.tokenFromThisTest()
        StandIn.server.reset()
        StandIn.logIn("reader", 1001)
    }

    @After
    fun closePages() {
        // Calls pause, stop and destroy in the order an activity expects them.
        pages.forEach { it.pause().stop().destroy() }
    }

    /**
     * Advances the main looper's clock by ms and runs everything that falls due in that span,
     * including delayed posts.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Fails with the message what unless StandIn.idleUntil reports that done became true.
     */
    private fun waitFor(what: String, done: () -> Boolean) = assertTrue(what, StandIn.idleUntil(done))

    // ---- bookshelf tab

    private fun shelve(vararg books: Pair<Int, String>) = books.forEach { (id, name) ->
        assertEquals(200, runBlocking { BookshelfRepository(app).add(AddBookcaseRequest(id, name)) }.body()!!.code)
    }

    private fun openShelfTab(): MainActivity {
        // setup takes the activity through create, start and resume before the bottom navigation
        // switches to the shelf.
        val controller = Robolectric.buildActivity(MainActivity::class.java).also { pages += it }.setup()
        controller.get().findViewById<CustomBottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.menu_bookshelf
        return controller.get()
    }

    /** Titles of the list's rows, top to bottom. */
    private fun titles(activity: MainActivity): List<String> {
        // A short idle lets pending adapter and layout work land before the rows are read.
        idleFor(20)
        val list = activity.findViewById<RecyclerView>(R.id.bookshelfRecyclerView)
        // A hidden list counts as no rows, so callers can check for an empty shelf with isEmpty.
        if (list.visibility != View.VISIBLE) return emptyList()
        // Only laid-out children are read, and they are sorted by top because child index need not
        // match on-screen order.
        return (0 until list.childCount).map { list.getChildAt(it) }.sortedBy { it.top }
            .map { it.findViewById<TextView>(R.id.bookTitle).text.toString() }
    }

    @Test
    fun searchNarrowsTheShelf() {
        // Seeds three books on the server; openShelfTab then loads them from there.
        shelve(1 to "星屑图书馆", 3 to "深渊迷宫的回声", 4 to "银河便利店")
        val activity = openShelfTab()
        waitFor("shelf") { titles(activity).size == 3 }
        val search = activity.findViewById<EditText>(R.id.searchEditText)
        // Neither kept title contains the query, so the match is on data other than the title
        // shown on the row.
        search.setText("青野")
        assertEquals(setOf("星屑图书馆", "银河便利店"), titles(activity).toSet())
        // A query matching nothing replaces the list with the empty view and its not-found title.
        search.setText("不存在的书")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
        assertEquals("没有找到相关的书籍", activity.findViewById<TextView>(R.id.emptyTitle).text.toString())
    }

    @Test
    fun sortByJoinDateChangesTheOrder() {
        shelve(4 to "银河便利店")
        // The two join dates must differ by a whole second, or the sort below could not tell the
        // books apart.
        Thread.sleep(1_100) // joindate is in seconds
        shelve(1 to "星屑图书馆")
        val activity = openShelfTab()
        // Before any sort, the book shelved first is on top.
        waitFor("shelf in last-update order") { titles(activity) == listOf("银河便利店", "星屑图书馆") }
        idleFor(1_000)
        activity.findViewById<View>(R.id.sortFilterText).performClick()
        // Picks the second option of the sort dialog; afterwards the book shelved last comes
        // first.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertEquals("最近收藏", activity.findViewById<TextView>(R.id.sortFilterText).text.toString())
        assertEquals(listOf("星屑图书馆", "银河便利店"), titles(activity))
    }

    @Test
    fun deletingAReadingHistoryEntryForgetsIt() {
        // Writes a reading-history entry for article 4 at chapter 4001 straight into the per-user
        // bookmark file for uid 1001.
        app.getSharedPreferences("bookmarks_user_1001", Context.MODE_PRIVATE).edit()
            .putInt("article_4_chapter", 4001).putLong("article_4_timestamp", 1L).commit()
        val activity = openShelfTab()
        // Tab 1 shows reading history; its row takes the title of article 4 from the server.
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        waitFor("history row") { titles(activity) == listOf("银河便利店") }
        // Swipe the row open and tap its delete strip, as in the shelf.
        val list = activity.findViewById<RecyclerView>(R.id.bookshelfRecyclerView)
        val row = list.getChildAt(0)
        val y = row.top + row.height / 2f
        fun touch(action: Int, x: Float) = SystemClock.uptimeMillis().let { list.dispatchTouchEvent(MotionEvent.obtain(it, it, action, x, y, 0)) }
        // The first 30 px move starts a horizontal drag and the second drags the row fully left,
        // opening its delete strip.
        touch(MotionEvent.ACTION_DOWN, 300f); touch(MotionEvent.ACTION_MOVE, 270f)
        touch(MotionEvent.ACTION_MOVE, 0f); touch(MotionEvent.ACTION_UP, 0f)
        // Lets the row settle open before the tap.
        idleFor(300)
        // A tap 20 px inside the right edge lands on the delete strip.
        touch(MotionEvent.ACTION_DOWN, row.width - 20f); touch(MotionEvent.ACTION_UP, row.width - 20f)
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("确定要删除《银河便利店》的阅读历史吗？", shadowOf(confirm).message.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(titles(activity).isEmpty())
        // The delete must remove the entry from the list and from BookmarkManager's store as well.
        assertTrue(BookmarkManager(app).getAllBookmarks().isEmpty())
    }

    // ---- detail page

    private fun openDetail(articleId: Int): NovelInfoActivity {
        // The detail page reads articleId as an Int extra.
        val intent = Intent(app, NovelInfoActivity::class.java).putExtra("articleId", articleId)
        val page = Robolectric.buildActivity(NovelInfoActivity::class.java, intent).also { pages += it }.setup().get()
        // A non-empty author name is taken as the sign that the book's data has loaded.
        waitFor("loaded") { page.findViewById<TextView>(R.id.novelAuthor).text.isNotEmpty() }
        return page
    }

    private fun <T : android.app.Activity> follow(from: android.app.Activity, type: Class<T>): T {
        // nextStartedActivity removes the intent it returns, so repeated calls walk the started
        // activities in order.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        // The new activity is kept in pages so it is torn down with the rest.
        return Robolectric.buildActivity(type, intent).also { pages += it }.setup().get()
    }

    private fun texts(activity: android.app.Activity) = StandIn.texts(activity.window.decorView)

    @Test
    fun eggsAreExchangedForPoints() {
        val page = openDetail(4)
        page.findViewById<View>(R.id.eggLayout).performClick()
        // The result is not asserted here; if the sheet never appears, the cast on the next line
        // fails.
        StandIn.idleUntil { page.supportFragmentManager.findFragmentByTag("eggGift") != null }
        val sheet = (page.supportFragmentManager.findFragmentByTag("eggGift") as EggGiftBottomSheetFragment).requireView()
        val stock = { sheet.findViewById<TextView>(R.id.eggGiftStock).text.toString() }
        val score = { sheet.findViewById<TextView>(R.id.eggGiftScore).text.toString() }
        // Opening balance: 2 eggs and 120 points.
        waitFor("balance") { stock() == "鸡蛋库存\n2" && score() == "可用积分\n120" }
        sheet.findViewById<EditText>(R.id.eggGiftExchangeCount).setText("3")
        sheet.findViewById<View>(R.id.eggGiftExchangeConfirm).performClick()
        // This confirm is an AppCompat AlertDialog, unlike the framework dialog the shelf uses.
        val confirm = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Three eggs cost 30 points: stock 2 + 3 = 5 and points 120 − 30 = 90.
        waitFor("exchanged") { stock() == "鸡蛋库存\n5" && score() == "可用积分\n90" }
    }

    @Test
    fun fansPanelOpensTheFansList() {
        val page = openDetail(1)
        val more = page.findViewById<TextView>(R.id.bookFansMore)
        // The preview must list both fans before the more link is used.
        waitFor("preview") { more.visibility == View.VISIBLE && texts(page).containsAll(listOf("会员读者", "阅读者")) }
        more.performClick()
        val fans = follow(page, BookFansActivity::class.java)
        // The full list shows each fan with a heat value.
        waitFor("fans listed") { texts(fans).containsAll(listOf("会员读者", "热力值 860", "阅读者", "热力值 120")) }
    }

    @Test
    fun authorNameOpensTheCreatorsWorks() {
        val page = openDetail(1)
        page.findViewById<View>(R.id.novelAuthor).performClick()
        val profile = follow(page, AuthorProfileActivity::class.java)
        // Only the creator's own books appear; book 3 belongs to someone else.
        waitFor("works listed") { texts(profile).containsAll(listOf("星屑图书馆", "银河便利店")) }
        assertTrue("深渊迷宫的回声" !in texts(profile))
        // So does the header of the same-author section.
        waitFor("same author") { page.findViewById<View>(R.id.sameAuthorSection).visibility == View.VISIBLE }
        page.findViewById<View>(R.id.sameAuthorHeaderRow).performClick()
        // The earlier follow consumed the author-name intent, so this one is the header row's,
        // carrying authorId 501.
        assertEquals(501, follow(page, AuthorProfileActivity::class.java).intent.getIntExtra("authorId", 0))
    }

    @Test
    fun recommendationSectionsShowBooks() {
        val page = openDetail(1)
        // Reads rows in child order, which is the order the assertions expect.
        val titles = { id: Int ->
            val list = page.findViewById<RecyclerView>(id)
            (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.bookTitle).text.toString() }
        }
        // The current book heads a creator's section.
        waitFor("same author") { titles(R.id.rvSameAuthor) == listOf("星屑图书馆", "银河便利店") }
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.sameAuthorSection).visibility)
        // containsAll, so other recommended books may also appear.
        waitFor("also reading") { titles(R.id.rvAlsoReading).containsAll(listOf("深渊迷宫的回声", "放学后的炼金术")) }
        assertEquals("读过这本书的人还在读", page.findViewById<TextView>(R.id.tvAlsoReadingTitle).text.toString())
    }

    @Test
    fun menuSharesOpensTheBrowserAndGoesHome() {
        val page = openDetail(1)
        // Each pick opens the overflow popup afresh, taps one item, checks the popup closed and
        // returns the intent that was started.
        fun pick(item: Int): Intent {
            page.findViewById<View>(R.id.btnDetailMore).performClick()
            val popup = shadowOf(app).latestPopupWindow
            popup.contentView.findViewById<View>(item).performClick()
            assertTrue(!popup.isShowing)
            return shadowOf(page).nextStartedActivity
        }
        val share = pick(R.id.detailMenuShare)
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val sent = share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = sent.getStringExtra(Intent.EXTRA_TEXT)!!
        // Shared text is the title, one space, then the book's URL.
        assertTrue(text.startsWith("星屑图书馆 https://") && text.endsWith("/novel/1.html"))
        val browser = pick(R.id.detailMenuBrowser)
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The browser opens the same URL; substringAfter takes everything after the first space,
        // which holds because the title has none.
        assertEquals(text.substringAfter(' '), browser.dataString)
        val home = pick(R.id.detailMenuHome)
        assertEquals(MainActivity::class.java.name, home.component?.className)
        // Exactly these two flags, so returning home reuses an existing MainActivity rather than
        // stacking a new one.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP, home.flags)
    }
}
