/*
 * Checks SearchActivity's empty-keyword guard and TagFilterActivity's tag, match-mode and status
 * filtering against StandIn.server. titles() lays the window out at 1080 by 4000 px and collects
 * book titles under the filter list. shows() polls until required titles are present and excluded
 * ones absent, leaving other books free to appear. The filter test builds on one activity: start
 * from a tag, add a second tag in the drawer, switch the match mode, then add a status, applying
 * after each step.
 */
package com.melvidex.bilinovel

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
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
import org.robolectric.shadows.ShadowToast

/** Search refuses an empty keyword; the tag filter lists only books with the chosen tags, all or any, and status. */
@RunWith(RobolectricTestRunner::class)
class BrowseFilterTest {
    companion object {
        /**
         * Reading StandIn.server before any test runs its initialisation first.
         */
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    private fun titles(activity: Activity): Set<String> {
        val root = activity.window.decorView
        // A fixed exact measure and layout make the list attach and bind its rows before titles
        // are read.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 4000)
        fun collect(v: View): List<String> = when {
            v.id == R.id.bookTitle && v is TextView -> listOf(v.text.toString().trim())
            v is ViewGroup -> (0 until v.childCount).flatMap { collect(v.getChildAt(it)) }
            else -> emptyList()
        }
        // Only titles under tagFilterList count; blanks are dropped and duplicates merged.
        return collect(activity.findViewById(R.id.tagFilterList)).filter { it.isNotBlank() }.toSet()
    }

    /** Waits for a list that holds every book of [has] and none of [hasNot] (other desks may seed more books). */
    private fun shows(activity: Activity, has: Set<String>, hasNot: Set<String>) {
        // Checks inclusion and exclusion only, never equality, so extra books don't fail it.
        val ok = { titles(activity).let { it.containsAll(has) && it.none(hasNot::contains) } }
        assertTrue(titles(activity).toString(), StandIn.idleUntil(ok))
    }

    @Test
    fun aBlankKeywordIsRefusedWithAHintAndNothingIsSearched() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // The request count is taken before submitting, so any search triggered below would raise
        // it.
        val before = StandIn.server.requestLog().count { it.endsWith("novel/searchNovel") }
        val box = activity.findViewById<EditText>(R.id.searchBox)
        box.setText("   ")
        // Fires the keyboard's search action on the box, as pressing the search key would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        shadowOf(Looper.getMainLooper()).idle()

        // The toast's view must hold exactly the hint as its only non-blank text.
        assertEquals(listOf("请输入搜索关键词喔~"), StandIn.texts(ShadowToast.getLatestToast().view!!).filter { it.isNotBlank() })
        assertEquals(before, StandIn.server.requestLog().count { it.endsWith("novel/searchNovel") })
        // A refused keyword must not be saved to the search history.
        assertTrue(SearchHistoryManager(activity).getSearchHistory().isEmpty())
    }

    @Test
    fun tagFilterKeepsBooksWithAllChosenTagsOrAnyOfThem() {
        // The filter opens with 魔法 already chosen.
        val intent = TagFilterActivity.newIntent(RuntimeEnvironment.getApplication(), "魔法")
        val activity = Robolectric.buildActivity(TagFilterActivity::class.java, intent).setup().get()
        shows(activity, setOf("星屑图书馆", "放学后的炼金术"), setOf("银河便利店", "深渊迷宫的回声"))

        // Add 日常 in the drawer: "同时满足" (all) keeps the book carrying both tags.
        activity.findViewById<View>(R.id.btnMoreTags).performClick()
        val chips = activity.findViewById<FlexboxLayout>(R.id.drawerTagContainer)
        // Every child of the tag container is cast to TextView; the lookup is by exact text.
        val chip = { name: String -> (0 until chips.childCount).map { chips.getChildAt(it) as TextView }.firstOrNull { it.text.toString() == name } }
        assertTrue(StandIn.idleUntil { chip("日常") != null })
        chip("日常")!!.performClick()
        activity.findViewById<View>(R.id.btnApplyFilters).performClick()
        shows(activity, setOf("星屑图书馆"), setOf("放学后的炼金术", "银河便利店"))

        // "任意满足" (any) keeps every book carrying either tag.
        val mode = activity.findViewById<TextView>(R.id.btnTagMatchMode)
        // One tap switches the mode from all to any, as the label check confirms.
        mode.performClick()
        assertEquals("任意满足", mode.text.toString())
        activity.findViewById<View>(R.id.btnApplyFilters).performClick()
        shows(activity, setOf("星屑图书馆", "放学后的炼金术", "银河便利店"), setOf("深渊迷宫的回声"))

        // Status "连载中" (fullflag 0) drops the finished one.
        val status = activity.findViewById<FlexboxLayout>(R.id.drawerStatusContainer)
        (0 until status.childCount).map { status.getChildAt(it) as TextView }.first { it.text.toString() == "连载中" }.performClick()
        activity.findViewById<View>(R.id.btnApplyFilters).performClick()
        shows(activity, setOf("星屑图书馆", "银河便利店"), setOf("放学后的炼金术"))
    }
}
