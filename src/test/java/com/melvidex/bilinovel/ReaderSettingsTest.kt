/*
 * Checks the reader's settings and extras on a small screen: themes and night mode, the font
 * colour wheel, auto page turning, traditional characters, the bookmark left on exit, saving from
 * the illustration preview, and the ad banner. Each test opens the reader through ReaderScreen and
 * waits for the footer. It then drives views by id and reads colours, texts, dialogs and toasts
 * back through Robolectric shadows. Before each test the server state is reset and touch mode is
 * set; after each test the Chinese mode is put back to simplified so that later tests read
 * simplified text.
 */
package com.melvidex.bilinovel

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.ads.AdView
import com.melvidex.bilinovel.NovelRead.ImagePreviewDialog
import com.melvidex.bilinovel.ReaderScreen.footer
import com.melvidex.bilinovel.ReaderScreen.list
import com.melvidex.bilinovel.ReaderScreen.open
import com.melvidex.bilinovel.ReaderScreen.tap
import com.melvidex.bilinovel.ads.MobileAdsAvailability
import com.melvidex.bilinovel.utlis.ChineseConverter
import com.melvidex.bilinovel.utlis.ChineseMode
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.view.ZoomableImageView
import java.time.Duration
import org.junit.After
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
import org.robolectric.shadows.ShadowToast

/** The reader's settings and extras: themes, night mode, auto page, Chinese mode, bookmarks, illustrations, ads. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w240dp-h300dp")
class ReaderSettingsTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun fresh() {
        StandIn.server.reset()
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }

    @After fun simplified() = ChineseConverter.setMode(app, ChineseMode.SIMPLIFIED)

    /**
     * The page view at a zero-based adapter position, or null when none is laid out there.
     */
    private fun page(a: NovelReadActivity, index: Int): View? = list(a).layoutManager?.findViewByPosition(index)

    @Test
    fun aThemeAndNightModeRecolourThePage() {
        val a = open(1001).get()
        assertTrue(StandIn.idleUntil { footer(a) == "1/3" })
        // Lambdas, so each check reads the colours as they are after the latest redraw rather than
        // as they were when captured.
        val background = { (a.findViewById<View>(R.id.readerBackgroundLayer).background as ColorDrawable).color }
        val textColor = { page(a, 0)!!.findViewById<TextView>(R.id.textContent).currentTextColor }
        // Picks the theme button by its label rather than by id.
        a.findViewById<RadioGroup>(R.id.themeRadioGroup).children.first { (it as RadioButton).text == "纸书" }.performClick()
        assertTrue(StandIn.idleUntil { textColor() == Color.parseColor("#4B3826") })
        assertEquals(Color.parseColor("#F4ECD8"), background())

        val night = a.findViewById<TextView>(R.id.readerNightMode)
        night.performClick()
        assertTrue(StandIn.idleUntil { textColor() == Color.parseColor("#CCC6BC") })
        assertEquals(listOf(Color.parseColor("#121212"), "日间"), listOf(background(), night.text))
        // A second click must restore the chosen theme's background, not a default one, and the
        // label must switch back.
        night.performClick()
        assertTrue(StandIn.idleUntil { background() == Color.parseColor("#F4ECD8") })
        assertEquals("夜间", night.text)
    }

    @Test
    fun theFontColourWheelDarkensTheDefaultColourWithoutChangingItsHue() {
        val a = open(1001).get()
        assertTrue(StandIn.idleUntil { footer(a) == "1/3" })
        a.findViewById<View>(R.id.fontColorSettingRow).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        shadowOf(Looper.getMainLooper()).idle()
        val wheel = dialog.findViewById<ColorWheelView>(R.id.fontColorWheelDialog)
        // The middle of the value bar under the wheel: half brightness, hue and saturation kept.
        val dp = a.resources.displayMetrics.density
        // The wheel's diameter is the smaller of its width and its height minus 50dp. The value
        // bar sits 13dp below a wheel that starts 16dp down. At density 1 in a 240x300 view:
        // diameter is min(240, 250) = 240, so y = 16 + 240 + 13 = 269.
        val diameter = minOf(wheel.width.toFloat(), wheel.height - 50 * dp)
        val x = wheel.width / 2f
        val y = 16 * dp + diameter + 13 * dp
        val t = SystemClock.uptimeMillis()
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y, 0))
        val picked = FloatArray(3).also { Color.colorToHSV((dialog.findViewById<View>(R.id.fontColorPreview).background as ColorDrawable).color, it) }
        val default = FloatArray(3).also { Color.colorToHSV(Color.parseColor("#2F2A22"), it) }
        // Hue must stay within 2 degrees of the default colour, and value must land at 0.5 within
        // 0.02.
        assertEquals(default[0], picked[0], 2f)
        assertEquals(0.5f, picked[2], 0.02f)
    }

    @Test
    fun autoPageTurnsThePagesOnItsOwnUntilTheMenuOpens() {
        val a = open(1001).get()
        assertTrue(StandIn.idleUntil { footer(a) == "1/3" })
        // The banner comes within seconds and takes its space from the pages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Read only after the banner has settled, since its space can change the page count.
        val total = footer(a).substringAfter('/')
        a.findViewById<View>(R.id.readerAutoPage).performClick()
        // Each 15 seconds of idling should turn exactly one page: 1 becomes 2, then 2 becomes 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals("2/$total", footer(a))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals("3/$total", footer(a))
        // A middle tap opens the menu. With the top bar shown, 30 more seconds must leave the page
        // at 3.
        tap(a, 0.5f)
        assertTrue(a.findViewById<View>(R.id.topBar).isShown)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals("3/$total", footer(a))
    }

    @Test
    fun inTraditionalModeTheChapterIsShownInTraditionalCharacters() {
        // The settings screen's confirm stores the mode, then restarts the process; the reader opens anew.
        ChineseConverter.setMode(app, ChineseMode.TRADITIONAL)
        val a = open(1001).get()
        assertTrue(StandIn.idleUntil { footer(a) == "1/3" })
        assertEquals(listOf("第一章 夜之門", "　　夜色很深。", "　　圖書館的門在她面前緩緩打開，書架之間漂浮着細小的光點。"), StandIn.texts(page(a, 0)!!))
        assertEquals("第一章 夜之門", a.findViewById<TextView>(R.id.readerInlineHeader).text.toString())
    }

    @Test
    fun theBookmarkLeftOnLeavingReopensThePageRead() {
        StandIn.logIn("reader", 1001)
        // With the ad SDK ready the banner takes its space before the first pagination, in both readers alike.
        assertTrue(StandIn.idleUntil { MobileAdsAvailability.isInitialized() })
        val first = open(1002)
        assertTrue(StandIn.idleUntil { footer(first.get()) == "1/4" })
        tap(first.get(), 0.9f)
        assertEquals("2/4", footer(first.get()))
        // Leaving runs pause, stop and destroy in order; that is the path that has to store the
        // bookmark.
        first.pause().stop().destroy()

        // As the reading history opens it: the book and the bookmarked chapter.
        val a = open(1002).get()
        StandIn.idleUntil { footer(a) == "2/4" }
        assertTrue(StandIn.idleUntil { footer(a) == "2/4" })
        // The reopened reader must show the same single paragraph that page 2 held before.
        assertEquals(listOf("　　她愣在原地，不知该如何回答。"), StandIn.texts(page(a, 1)!!))
    }

    private fun saveFromPreview(a: NovelReadActivity): String {
        // A tall illustration repaginates the chapter to fit; it is on the page shown.
        page(a, footer(a).substringBefore('/').toInt() - 1)!!.findViewById<View>(R.id.imageView).performClick()
        val preview = ShadowDialog.getLatestDialog() as ImagePreviewDialog
        assertTrue(preview.isShowing)
        // The first child of a ViewPager2 is its inner RecyclerView, whose children are the
        // preview pages.
        val pager = preview.findViewById<ViewPager2>(R.id.previewPager).getChildAt(0) as RecyclerView
        assertTrue(StandIn.idleUntil { pager.childCount > 0 })
        (pager.getChildAt(0) as ZoomableImageView).performLongClick()
        val sheet = ShadowDialog.getLatestDialog() as Dialog
        // The sheet asks user/getuserInfo for the level; the stand-in's request log is capped, so a short wait.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        sheet.findViewById<View>(R.id.btnSaveToAlbum).performClick()
        val toast = ShadowToast.getLatestToast()
        // Returns the toast's text, whether the toast uses a custom view or plain text.
        return toast.view?.let { StandIn.texts(it).joinToString("") } ?: ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun anIllustrationOpensThePreviewWhoseSaveNeedsLevelFour() {
        StandIn.tokenFromThisTest()
        StandIn.logIn("reader", 1001)
        val a = open(1002).get()
        assertTrue(StandIn.idleUntil { footer(a) == "1/4" })
        // Two forward taps reach page 3 of chapter 1002, where the illustration sits.
        tap(a, 0.9f); tap(a, 0.9f)
        assertEquals("需要达到Lv.4傲娇等级才能保存插画", saveFromPreview(a))

        TokenUtils.clearLoginState(app) // as a logout does, before the next account logs in
        StandIn.logIn("vipreader", 1002)
        // The second account passes the level check, so the save starts instead of being refused.
        assertEquals("正在保存图片...", saveFromPreview(a))
    }

    @Test
    fun withAdsOnTheReaderShowsItsBanner() {
        val a = open(1001).get()
        assertTrue(StandIn.idleUntil { footer(a) == "1/3" })
        val container = a.findViewById<FrameLayout>(R.id.readerBannerContainer)
        val banner = { container.children.filterIsInstance<AdView>().firstOrNull() }
        // Checks up to five times, idling one second whenever the banner is missing or not yet
        // visible.
        repeat(5) { if (banner()?.visibility != View.VISIBLE) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        assertEquals(View.VISIBLE, banner()!!.visibility)
        // The banner's space may show as the container's height or as bottom padding; either one
        // counts.
        assertTrue(container.paddingBottom + container.height > 0)
    }
}

