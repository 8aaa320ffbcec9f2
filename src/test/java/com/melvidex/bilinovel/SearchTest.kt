/*
 * Checks keyword search in SearchActivity against StandIn.server, and the ordering and size rules
 * of SearchHistoryManager.
 */
package com.melvidex.bilinovel

import android.widget.EditText
import com.melvidex.bilinovel.utlis.SearchHistoryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    @Test
    fun keywordSearchFindsTheSeededBookAndStoresTheKeyword() {
        val activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.searchBox).setText("星屑")
        activity.findViewById<android.view.View>(R.id.search).performClick()
        val list = activity.findViewById<android.view.View>(R.id.novelList)
        // Waits until the result list holds the seeded book's title. The keyword must then head
        // the stored history.
        assertTrue(StandIn.idleUntil { "星屑图书馆" in StandIn.texts(list) })
        assertEquals("星屑", SearchHistoryManager(activity).getSearchHistory().first())
    }

    @Test
    fun historyMovesARepeatedKeywordToTheFrontAndKeepsTen() {
        val history = SearchHistoryManager(org.robolectric.RuntimeEnvironment.getApplication(), userId = 7)
        (1..11).forEach { history.addSearchHistory("k$it") }
        // Re-adding k5 moves it to the front instead of storing a duplicate, and the blank entry
        // is not stored. The result is k5, then k11 down to k6, then k4 to k2.
        history.addSearchHistory("k5")
        history.addSearchHistory("  ")
        val kept = history.getSearchHistory()
        assertEquals(listOf("k5", "k11", "k10", "k9", "k8", "k7", "k6", "k4", "k3", "k2"), kept)
    }
}
