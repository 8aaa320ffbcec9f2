/*
 * Checks ChineseConverter's modes: switching mode changes how text converts, the mode set last is
 * the one read back, and Taiwan phrasing applies only in TRADITIONAL_TW. It also checks that a
 * zh-TW device locale makes init pick the zh-Hant-TW language tag.
 */
package com.melvidex.bilinovel

import com.melvidex.bilinovel.utlis.ChineseConverter
import com.melvidex.bilinovel.utlis.ChineseMode
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ChineseConverterTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    @Test
    fun switchingModeConvertsAfreshAndIsRemembered() {
        val app = RuntimeEnvironment.getApplication()
        ChineseConverter.setMode(app, ChineseMode.TRADITIONAL)
        // Each setMode is followed by a conversion in the new direction, so a stale mode would
        // fail the assertion.
        assertEquals("圖書館", ChineseConverter.convert("图书馆").toString())
        ChineseConverter.setMode(app, ChineseMode.SIMPLIFIED)
        assertEquals("图书馆", ChineseConverter.convert("圖書館").toString())
        assertEquals(ChineseMode.SIMPLIFIED, ChineseConverter.getMode(app))
    }

    @Test
    fun taiwanPhrasesReplaceTheirTraditionalFormsOnlyInTaiwanMode() {
        val app = RuntimeEnvironment.getApplication()
        ChineseConverter.setMode(app, ChineseMode.TRADITIONAL_TW)
        // The same source text is converted under both Traditional modes. Only the Taiwan mode
        // also swaps in the different word choices, while plain Traditional keeps the converted
        // characters of the same words.
        assertEquals("這個軟體的滑鼠設定", ChineseConverter.convert("这个软件的鼠标设置").toString())
        ChineseConverter.setMode(app, ChineseMode.TRADITIONAL)
        assertEquals("這個軟件的鼠標設置", ChineseConverter.convert("这个软件的鼠标设置").toString())
    }

    /**
     * The qualifier sets the device locale before init runs, so the language tag can only come
     * from that locale.
     */
    @Test
    @Config(qualifiers = "zh-rTW")
    fun aTaiwanLocaleStartsInTaiwanTraditional() {
        ChineseConverter.init(RuntimeEnvironment.getApplication())
        assertEquals("zh-Hant-TW", ChineseConverter.requestLanguageTag())
    }
}
