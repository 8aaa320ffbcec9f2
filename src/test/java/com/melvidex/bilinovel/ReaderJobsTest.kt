/*
 * Drives NovelReadActivity through its reading jobs: paging within and across chapters, the switch
 * to vertical scrolling, a font-size change, shelf progress, the end-of-book page, and the login
 * and error states. Each test opens the reader with ReaderScreen.open and waits with
 * StandIn.idleUntil until the footer shows the expected "page/total". It then acts with taps at a
 * fraction of the screen width, or with clicks on views found by id. The per-test hook resets
 * StandIn.server and sets touch mode, so every test starts from the server's reset state rather
 * than from what the previous test left.
 */
package com.melvidex.bilinovel

import android.content.Context
import android.view.View
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.melvidex.bilinovel.Bookshelf.BookshelfRepository
import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem
import com.melvidex.bilinovel.Bookshelf.ShelfSession
import com.melvidex.bilinovel.ReaderScreen.footer
import com.melvidex.bilinovel.ReaderScreen.list
import com.melvidex.bilinovel.ReaderScreen.open
import com.melvidex.bilinovel.ReaderScreen.tap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The reading jobs of NovelReadActivity against the stand-in, on a small screen so chapters span pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w240dp-h300dp")
class ReaderJobsTest {
    /**
     * Reads StandIn.server once before any test in the class, so whatever its first access sets up
     * is done before the first activity is built.
     */
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    /**
     * A getter rather than a stored value, so each test reads the Application that Robolectric
     * made for that test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun fresh() {
        StandIn.server.reset()
        // As on a phone: without touch mode the focused illustration scrolls the list to itself.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }

    /**
     * Returns the texts of the page view at adapter position index, or an empty list when the
     * layout manager has no view there. Positions count from 0 while the footer counts from 1, so
     * footer "2/3" matches page(a, 1).
     */
    private fun page(a: NovelReadActivity, index: Int): List<String> =
        list(a).layoutManager?.findViewByPosition(index)?.let { StandIn.texts(it) }.orEmpty()

    /**
     * Force-loads the logged-in user's shelf and returns the entry for articleId, or null when
     * there is none. runBlocking waits for load, and books is filled only by its callback. The !!
     * throws when ShelfSession.current gives null, so call this only after StandIn.logIn.
     */
    private fun shelfEntry(articleId: Int): BookshelfItem? = runBlocking {
        var books = emptyList<BookshelfItem>()
        BookshelfRepository(app).load(ShelfSession.current(app)!!, null, force = true) { books = it.books }
        books.firstOrNull { it.articleid == articleId }
    }

    @Test
    fun aChapterIsShownInPagesAndTurningPastItsLastPageOpensTheNext() {
        val a = open(1001).get()
        assertTrue(StandIn.idleUntil { footer(a) == "1/3" })
        assertEquals(listOf("第一章 夜之门", "　　夜色很深。", "　　图书馆的门在她面前缓缓打开，书架之间漂浮着细小的光点。"), page(a, 0))
        // A tap at 0.9 of the width turns forward. From 1/3 the first tap gives 2/3, whose single
        // paragraph is checked next.
        tap(a, 0.9f)
        assertEquals("2/3", footer(a))
        assertEquals(listOf("　　“欢迎光临。”一个声音说道。"), page(a, 1))
        tap(a, 0.9f)
        assertEquals("3/3", footer(a))
        // On 3/3 no page is left, so this tap moves the reader to chapter 1002, and the footer
        // counts that chapter's own pages (1/4).
        tap(a, 0.9f)
        assertTrue(StandIn.idleUntil { a.chapterId == 1002 && footer(a) == "1/4" })
        // Chapter two joins the open content after chapter one's three pages.
        assertEquals("第二章 会说话的书", page(a, 3).first())
        // A backward tap on 1002's first page returns to chapter 1001 and lands on its last page
        // (3/3), not its first.
        tap(a, 0.1f)
        assertTrue(StandIn.idleUntil { a.chapterId == 1001 && footer(a) == "3/3" })
    }

    @Test
    fun switchingToScrollModeKeepsTheReaderOnTheSameParagraph() {
        val a = open(1002).get()
        assertTrue(StandIn.idleUntil { footer(a) == "1/4" })
        // One forward tap reaches page 2 of chapter 1002. That page's single paragraph must become
        // the first visible item once the list scrolls vertically.
        tap(a, 0.9f)
        assertEquals(listOf("　　她愣在原地，不知该如何回答。"), page(a, 1))
        a.findViewById<RadioButton>(R.id.scrollModeVertical).performClick()
        StandIn.idleUntil { list(a).layoutManager is LinearLayoutManager && list(a).childCount > 0 }
        val manager = list(a).layoutManager as LinearLayoutManager
        assertEquals(RecyclerView.VERTICAL, manager.orientation)
        assertEquals("　　她愣在原地，不知该如何回答。", StandIn.texts(manager.findViewByPosition(manager.findFirstVisibleItemPosition())!!).single())
    }

    @Test
    fun aFontSizeChangeRepaginatesAndKeepsThePage() {
        val a = open(1002).get()
        assertTrue(StandIn.idleUntil { footer(a) == "1/4" })
        tap(a, 0.9f)
        // Counts whole-dataset changes only from here on, so the changes from the first load are
        // not included.
        var repaginated = 0
        a.pageAdapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { repaginated++ }
        })
        val seekBar = a.findViewById<SeekBar>(R.id.fontSizeSeekBar)
        // Setting progress in code reports fromUser as false. The listener is therefore called
        // directly with true, as a user's drag would deliver it.
        seekBar.progress = seekBar.max
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, seekBar.max, true)
        // Legacy graphics give every line one height, so the count stays; the new size, then the new pages.
        assertTrue(StandIn.idleUntil { repaginated >= 2 && page(a, 1).isNotEmpty() })
        assertEquals("字号 32", a.findViewById<TextView>(R.id.fontSizeLabel).text.toString())
        // After repagination the reader stays on page 2 of 4 rather than jumping back to the first
        // page.
        assertEquals("2/4", footer(a))
        val text = list(a).layoutManager!!.findViewByPosition(1)!!.findViewById<TextView>(R.id.textContent)
        // TextView.textSize is in pixels, so the size 32 in sp is multiplied by scaledDensity
        // before comparing.
        assertEquals(32f * app.resources.displayMetrics.scaledDensity, text.textSize)
        // The size must persist under reader_font_size. The default of 0 makes a missing key fail
        // the check.
        assertEquals(32f, app.getSharedPreferences("settings", Context.MODE_PRIVATE).getFloat("reader_font_size", 0f))
    }

    @Test
    fun progressIsSyncedToTheShelfEntry() {
        StandIn.logIn("reader", 1001)
        val controller = open(1001)
        val a = controller.get()
        assertTrue(StandIn.idleUntil { footer(a) == "1/3" })
        val status = a.findViewById<TextView>(R.id.bookcaseStatus)
        // Clicking the shelf status adds the book. The wait also needs currentCaseid to be set
        // before the shelf is read.
        status.performClick()
        assertTrue(StandIn.idleUntil { status.text == "已在书架" && a.currentCaseid != null })
        assertEquals(listOf(1001, 1), shelfEntry(1)!!.let { listOf(it.chapterid, it.chapterorder) })
        a.findViewById<View>(R.id.readerNextChapter).performClick()
        assertTrue(StandIn.idleUntil { a.chapterId == 1002 && footer(a) == "1/4" })
        // Pausing the activity is what has to push the new chapter to the shelf. The wait polls
        // the shelf until the entry moves to 1002, with order 2.
        controller.pause()
        assertTrue(StandIn.idleUntil { shelfEntry(1)?.chapterid == 1002 })
        assertEquals(2, shelfEntry(1)!!.chapterorder)
    }

    @Test
    fun theEndOfTheLastChapterShowsTheEndPage() {
        val a = open(1003).get()
        assertTrue(StandIn.idleUntil { footer(a).startsWith("1/") })
        // The page count of chapter 1003 is read from the footer rather than fixed. Then total - 1
        // taps reach the last page, which holds the end-of-book texts.
        val total = footer(a).substringAfter('/').toInt()
        repeat(total - 1) { tap(a, 0.9f) }
        assertEquals("$total/$total", footer(a))
        assertTrue(page(a, total - 1).containsAll(listOf("全书完", "书籍详情", "写书评")))
        tap(a, 0.9f)
        val toast = ShadowToast.getLatestToast()
        // The toast may carry a custom view or plain text; both forms are searched for the
        // last-chapter message.
        assertTrue("已经是最后一章了" in (toast.view?.let { StandIn.texts(it) } ?: listOf(ShadowToast.getTextOfLatestToast())))
        list(a).layoutManager!!.findViewByPosition(total - 1)!!.findViewById<View>(R.id.btnReaderEndBookDetail).performClick()
        val detail = shadowOf(a).nextStartedActivity
        assertEquals(NovelInfoActivity::class.java.name, detail.component!!.className)
        // The detail button starts NovelInfoActivity for article 1, the article id that
        // ReaderScreen.open passes by default.
        assertEquals(1, detail.getIntExtra("articleId", 0))
    }

    @Test
    fun aLoginOnlyBookAsksAGuestToLogInAndARefusedChapterShowsTheRetryState() {
        // With no one logged in, opening article 3 must finish the reader and start LoginActivity.
        val guest = open(3001, articleId = 3).get()
        assertTrue(StandIn.idleUntil { guest.isFinishing })
        assertEquals(LoginActivity::class.java.name, shadowOf(guest).nextStartedActivity.component!!.className)

        StandIn.logIn("reader", 1001)
        val a = open(9901, articleId = 99).get()
        val text = a.findViewById<TextView>(R.id.loadingText)
        assertTrue(StandIn.idleUntil { text.text == "作品不存在，点击重试" })
        assertFalse(a.findViewById<View>(R.id.loadingProgress).isShown)
        // Counts the getNovelText requests before the retry click, so the next wait proves that
        // the click sent a new one. The same retry text then returns.
        val asked = StandIn.server.requestLog().count { "getNovelText" in it }
        a.findViewById<View>(R.id.loadingLayout).performClick()
        assertTrue(StandIn.idleUntil { StandIn.server.requestLog().count { "getNovelText" in it } > asked })
        assertTrue(StandIn.idleUntil { text.text == "作品不存在，点击重试" })
    }
}
