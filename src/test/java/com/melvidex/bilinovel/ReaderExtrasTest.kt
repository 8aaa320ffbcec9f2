/*
 * Runs NovelReadActivity through the ReaderScreen helpers (open, footer, list, tap) on a small
 * w240dp-h300dp screen against the StandIn server. It covers saved reading themes, login ending
 * after progress is sent with a token the server rejects, joining a neighbouring chapter in paged
 * and vertical modes, spoiler and ruby spans, and an illustration taller than a page. Dialog steps
 * go through the latest AlertDialog: pickItem clicks a list entry and confirm clicks the positive
 * button. Each one then idles the main looper so its effect lands before the next step. The footer
 * reads "page/total".
 */
package com.melvidex.bilinovel

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.allViews
import androidx.core.view.children
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.test.platform.app.InstrumentationRegistry
import com.melvidex.bilinovel.NovelRead.NovelReadAdapter.ContinuousScrollAdapter
import com.melvidex.bilinovel.ReaderScreen.footer
import com.melvidex.bilinovel.ReaderScreen.list
import com.melvidex.bilinovel.ReaderScreen.open
import com.melvidex.bilinovel.ReaderScreen.tap
import com.melvidex.bilinovel.utlis.ReaderHeimuSpan
import com.melvidex.bilinovel.utlis.ReaderRubySpan
import com.melvidex.bilinovel.utlis.TokenUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The reader's custom themes, its requests through NetworkRequestUtil, its neighbouring chapters, markup and illustration pages. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w240dp-h300dp")
class ReaderExtrasTest {
    companion object {
        /**
         * Reading StandIn.server before any test makes sure the server exists before fresh resets
         * it.
         */
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun fresh() {
        StandIn.server.reset()
        // Every test runs in touch mode after a server reset.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }

    /**
     * Counts logged requests for chapter text, so a test can show that returning to an open
     * chapter fetched nothing new.
     */
    private fun textRequests() = StandIn.server.requestLog().count { "getNovelText" in it }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun pickItem(index: Int) {
        // Clicks the entry at index in the dialog's list, passing no item view.
        dialog().listView.performItemClick(null, index, index.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Flattens the tree depth-first, with v itself first.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.children?.flatMap { views(it) }?.toList() ?: emptyList())

    private fun confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types [name] into the theme-name dialog and saves. */
    private fun saveThemeNamed(name: String) {
        // single() fails unless the name dialog holds exactly one EditText.
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(name)
        confirm()
    }

    @Test
    fun theCurrentLookIsSavedAsAThemeListedWithTheBuiltInOnesThenEditedAndDeleted() {
        val a = open(1001).get()
        assertTrue(StandIn.idleUntil { footer(a) == "1/3" })
        val themeRow = a.findViewById<View>(R.id.readerThemeSettingRow)
        val preview = a.findViewById<TextView>(R.id.readerThemePreview)
        // Re-read on every call, because saving, editing and deleting rebuild the radio buttons.
        val themes = { a.findViewById<RadioGroup>(R.id.themeRadioGroup).children.map { it as RadioButton } }
        val names = { themes().map { it.text.toString() }.toList() }
        val pickTheme = { name: String -> themes().first { it.text == name }.performClick() }
        // A background picked by hand: the look is no saved theme.
        a.findViewById<View>(R.id.backgroundSettingContainer).performClick()
        // A dark colour chosen by hand matches no saved theme, so the preview reads "未保存".
        ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.darkColorContainer).getChildAt(1).performClick()
        assertEquals("未保存", preview.text.toString())
        assertEquals(Color.parseColor("#1C1C1C"), (a.findViewById<ImageView>(R.id.backgroundPreview).drawable as ColorDrawable).color)

        themeRow.performClick()
        // The first dialog is confirmed, and then saveThemeNamed fills in the name dialog that
        // follows.
        confirm()
        saveThemeNamed("深夜")
        // The new theme is added after the four built-in ones.
        assertEquals(listOf("护眼", "夜间", "纸书", "清爽", "深夜"), names())
        assertEquals("深夜", preview.text.toString())
        pickTheme("纸书")
        assertEquals("纸书", preview.text.toString())

        themeRow.performClick()
        pickItem(0)
        pickItem(1) // 编辑: the name dialog, then the theme takes the look shown now
        saveThemeNamed("深夜纸书")
        assertEquals(listOf("护眼", "夜间", "纸书", "清爽", "深夜纸书"), names())
        pickTheme("护眼")
        pickTheme("深夜纸书")
        // After switching away and back, 深夜纸书 shows #F4ECD8, the background of the look it was
        // edited under (纸书) and not 深夜's dark one.
        assertEquals(Color.parseColor("#F4ECD8"), (a.findViewById<View>(R.id.readerBackgroundLayer).background as ColorDrawable).color)

        themeRow.performClick()
        pickItem(0)
        pickItem(2) // 删除, then confirm
        confirm()
        assertEquals(listOf("护眼", "夜间", "纸书", "清爽"), names())
        // With the selected theme deleted, the preview falls back to 护眼, the first built-in.
        assertEquals("护眼", preview.text.toString())
    }

    @Test
    fun progressSentWithASessionTheServerNoLongerKnowsEndsTheLogin() {
        StandIn.logIn("reader", 1001)
        val controller = open(1001)
        val a = controller.get()
        assertTrue(StandIn.idleUntil { footer(a) == "1/3" })
        val status = a.findViewById<TextView>(R.id.bookcaseStatus)
        status.performClick()
        // The book is put on the shelf first, and the test waits until the case id is known.
        assertTrue(StandIn.idleUntil { status.text == "已在书架" && a.currentCaseid != null })
        a.findViewById<View>(R.id.readerNextChapter).performClick()
        assertTrue(StandIn.idleUntil { a.chapterId == 1002 })
        // The session ended elsewhere: the stored token is one the server no longer knows.
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("token", "ended-session").commit()
        // Pausing the reader sends its progress, now carrying the token the server rejects, and
        // the test waits for the app to end the login.
        controller.pause()
        assertTrue(StandIn.idleUntil { !TokenUtils.isLogin(app) })
    }

    @Test
    fun theNeighbouringChapterJoinsTheOpenContentInBothModes() {
        val a = open(1002).get()
        assertTrue(StandIn.idleUntil { footer(a) == "1/4" })
        // A tap on the left tenth of the screen moves back a page. On chapter 1002's first page,
        // that moves into chapter 1001's last page, 3/3.
        tap(a, 0.1f)
        assertTrue(StandIn.idleUntil { a.chapterId == 1001 && footer(a) == "3/3" })
        // The list now holds both chapters: 1001's 3 pages plus 1002's 4 make 7 items.
        assertEquals(7, list(a).adapter!!.itemCount)
        val asked = textRequests()
        tap(a, 0.9f)
        assertTrue(StandIn.idleUntil { a.chapterId == 1002 && footer(a) == "1/4" })
        // Going forward again into 1002 uses the pages already joined, so no further text request
        // reaches the server.
        assertEquals(asked, textRequests())

        val s = open(1002, "vertical").get()
        val rows = list(s)
        assertTrue(StandIn.idleUntil { rows.childCount > 0 })
        // Pulled down at the top of the chapter and held (no fling): the one before comes in above, the place stays.
        val t = SystemClock.uptimeMillis()
        // The finger goes down at y 50, drags 100 px down to y 150 within 20 ms, and then stays
        // still until 500 ms before lifting. The long pause leaves no speed for a fling.
        listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_MOVE to 20L, MotionEvent.ACTION_MOVE to 500L, MotionEvent.ACTION_UP to 520L)
            .forEachIndexed { i, (action, at) -> rows.dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, 50f, if (i == 0) 50f else 150f, 0)) }
        val adapter = rows.adapter as ContinuousScrollAdapter
        val manager = rows.layoutManager as LinearLayoutManager
        assertTrue(StandIn.idleUntil {
            // Chapter 1001 now starts at position 0, and the first visible row is still the start
            // of 1002, so the insertion did not move the reading place.
            adapter.getChapterStartPosition(1001) == 0 && manager.findFirstVisibleItemPosition() == adapter.getChapterStartPosition(1002)
        })
        // The first visible row holds only the chapter title.
        assertEquals("第二章 会说话的书", StandIn.texts(manager.findViewByPosition(manager.findFirstVisibleItemPosition())!!).single())
    }

    /** The shown text view whose text contains [phrase]. */
    private fun shown(a: NovelReadActivity, phrase: String): Spanned {
        var found: TextView? = null
        assertTrue(StandIn.idleUntil {
            // Polls every view in the window until some TextView contains phrase.
            found = a.window.decorView.allViews.filterIsInstance<TextView>().firstOrNull { phrase in it.text.toString() }
            found != null
        })
        // The cast fails if the text was set as plain text, with no spans.
        return found!!.text as Spanned
    }

    @Test
    fun aSpoilerIsHiddenUnderItsSpanInBothModesAndRubyShowsItsAnnotation() {
        for (mode in listOf("horizontal", "vertical")) {
            val a = open(1003, mode).get()
            val line = shown(a, "图书馆的守护者")
            val spoiler = line.getSpans(0, line.length, ReaderHeimuSpan::class.java).single()
            // The mode is the failure message, so a failure shows which of the two modes broke.
            assertEquals(mode, "图书馆的守护者", line.subSequence(line.getSpanStart(spoiler), line.getSpanEnd(spoiler)).toString())
            // The spoiler keeps its text in the line, and the span only covers it. The line starts
            // with two full-width spaces of indent.
            assertEquals("　　从今往后，她就是图书馆的守护者。", line.toString())

            val ruby = shown(a, "契约的文字")
            val span = ruby.getSpans(0, ruby.length, ReaderRubySpan::class.java).single()
            assertEquals("契约", ruby.subSequence(ruby.getSpanStart(span), ruby.getSpanEnd(span)).toString())
            // rubyText is private to ReaderRubySpan, so reflection reads the annotation.
            assertEquals("qìyuē", ReaderRubySpan::class.java.getDeclaredField("rubyText").apply { isAccessible = true }.get(span))
        }
    }

    @Test
    fun aTallIllustrationKeepsItsOwnPageWithoutShrinkingTheTextPages() {
        // Chapter 1002's text is replaced with 40 long paragraphs, so the text fills many pages
        // before the illustration.
        StandIn.server.setChapterText(1, 1002, (1..40).joinToString("\n") { "第${it}段：书页之间落下细小的光点，她一行一行地读了下去，直到灯火熄灭。" })
        val a = open(1002).get()
        assertTrue(StandIn.idleUntil { footer(a).startsWith("1/") })
        // The illustration comes after the text, before the chapter-comment page, and is taller than the page.
        fun page() = footer(a).substringBefore('/').toInt()
        fun total() = footer(a).substringAfter('/').toInt()
        // Taps forward until the footer shows page total - 2, and the next tap moves onto page
        // total - 1, the illustration.
        while (page() < total() - 2) tap(a, 0.9f)
        val total = total()
        tap(a, 0.9f)
        // Always false, so this only lets pending work run until idleUntil gives up, and its
        // result is ignored.
        StandIn.idleUntil { false }
        // Adapter positions start at 0, so page total - 1 is the item at position total - 2.
        val shown = list(a).layoutManager!!.findViewByPosition(total - 2)!!
        // The image is laid out taller than the item shown, so the picture keeps its own height
        // instead of shrinking to the page.
        assertTrue(shown.findViewById<ImageView>(R.id.imageView).layoutParams.height > shown.height)
        assertEquals("${total - 1}/$total", footer(a))
    }
}
