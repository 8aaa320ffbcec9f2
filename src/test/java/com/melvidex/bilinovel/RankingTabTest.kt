/*
 * Opens MainActivity as reader 1001, switches the bottom navigation to the ranking tab and waits
 * for the ranking list to fill. It then picks "鲜花榜" from the sidebar and the second period, and
 * checks that the list fills again under that board's title. Sidebar entries are matched by their
 * text, and periods by their index once more than one exists.
 */
package com.melvidex.bilinovel

import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.view.CustomBottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The ranking tab lists the stand-in's books and switches boards from its sidebar and periods. */
@RunWith(RobolectricTestRunner::class)
class RankingTabTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            // Reading StandIn.server here only makes sure it exists before the test runs.
            StandIn.server
        }
    }

    @Test
    fun sidebarAndPeriodSwitchTheBoard() {
        StandIn.logIn("reader", 1001)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<CustomBottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.menu_ranking
        // A lambda, so every check looks up the RecyclerView present at that moment instead of
        // keeping the first instance found.
        val list = { activity.findViewById<RecyclerView>(R.id.rankingRecyclerView) }
        assertTrue(StandIn.idleUntil { (list()?.adapter?.itemCount ?: 0) > 0 })

        val sidebar = activity.findViewById<LinearLayout>(R.id.rankingSidebarContainer)
        (0 until sidebar.childCount).map { sidebar.getChildAt(it) as TextView }.first { it.text == "鲜花榜" }.performClick()
        val periods = activity.findViewById<LinearLayout>(R.id.rankingPeriodContainer)
        // The period entries appear asynchronously, so the test waits for at least two before
        // tapping index 1.
        assertTrue(StandIn.idleUntil { periods.childCount > 1 })
        periods.getChildAt(1).performClick()

        assertTrue(StandIn.idleUntil { (list().adapter?.itemCount ?: 0) > 0 })
        assertEquals("鲜花榜", activity.findViewById<TextView>(R.id.rankingTitle).text.toString())
    }
}
