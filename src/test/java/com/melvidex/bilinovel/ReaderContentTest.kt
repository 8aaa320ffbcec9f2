package com.melvidex.bilinovel

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.text.Spanned
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.allViews
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.melvidex.bilinovel.utlis.ReaderHeimuSpan
import com.melvidex.bilinovel.utlis.ReaderRubySpan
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

/** What the reader makes of a chapter's markup and illustrations, on Robolectric's default screen. */
@RunWith(RobolectricTestRunner::class)
class ReaderContentTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun fresh() {
        StandIn.server.reset()
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }

    private fun open(chapterId: Int, mode: String): NovelReadActivity {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("reader_scroll_mode", mode).commit()
        val intent = Intent(app, NovelReadActivity::class.java)
            .putExtra("articleId", 1).putExtra("chapterId", chapterId).putExtra("articleName", "星屑图书馆")
        return Robolectric.buildActivity(NovelReadActivity::class.java, intent).setup().get()
    }

    private fun footer(a: NovelReadActivity) = a.findViewById<TextView>(R.id.readerInlineFooter).text.toString()

    /** The shown text view whose text contains [phrase]. */
    private fun shown(a: NovelReadActivity, phrase: String): Spanned {
        var found: TextView? = null
        assertTrue(StandIn.idleUntil {
            found = a.window.decorView.allViews.filterIsInstance<TextView>().firstOrNull { phrase in it.text.toString() }
            found != null
        })
        return found!!.text as Spanned
    }

    @Test
    fun aSpoilerIsHiddenUnderItsSpanInBothModesAndRubyShowsItsAnnotation() {
        for (mode in listOf("horizontal", "vertical")) {
            val a = open(1003, mode)
            val line = shown(a, "图书馆的守护者")
            val spoiler = line.getSpans(0, line.length, ReaderHeimuSpan::class.java).single()
            assertEquals(mode, "图书馆的守护者", line.subSequence(line.getSpanStart(spoiler), line.getSpanEnd(spoiler)).toString())
            assertEquals("　　从今往后，她就是图书馆的守护者。", line.toString())

            val ruby = shown(a, "契约的文字")
            val span = ruby.getSpans(0, ruby.length, ReaderRubySpan::class.java).single()
            assertEquals("契约", ruby.subSequence(ruby.getSpanStart(span), ruby.getSpanEnd(span)).toString())
            assertEquals("qìyuē", ReaderRubySpan::class.java.getDeclaredField("rubyText").apply { isAccessible = true }.get(span))
        }
    }

    /** A tap at [xFraction] of the screen's width, as a finger gives it. */
    private fun tap(a: NovelReadActivity, xFraction: Float) {
        val root = a.window.decorView
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, root.width * xFraction, root.height / 4f, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, root.width * xFraction, root.height / 4f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aTallIllustrationKeepsItsOwnPageWithoutShrinkingTheTextPages() {
        StandIn.server.setChapterText(1, 1002, (1..40).joinToString("\n") { "第${it}段：书页之间落下细小的光点，她一行一行地读了下去，直到灯火熄灭。" })
        val a = open(1002, "horizontal")
        assertTrue(StandIn.idleUntil { footer(a).startsWith("1/") })
        // The illustration comes after the text, before the chapter-comment page, and is taller than the page.
        fun page() = footer(a).substringBefore('/').toInt()
        fun total() = footer(a).substringAfter('/').toInt()
        while (page() < total() - 2) tap(a, 0.9f)
        val total = total()
        assertTrue("$total pages", total in 5..15)
        tap(a, 0.9f)
        StandIn.idleUntil { false }
        val shown = a.findViewById<RecyclerView>(R.id.readerScrollViewport).layoutManager!!.findViewByPosition(total - 2)!!
        assertTrue(shown.findViewById<ImageView>(R.id.imageView).layoutParams.height > shown.height)
        assertEquals("${total - 1}/$total", footer(a))
    }
}
