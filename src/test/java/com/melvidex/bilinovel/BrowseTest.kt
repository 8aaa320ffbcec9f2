package com.melvidex.bilinovel

import android.content.Intent
import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.http.Service.GetNovelListRequest
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Tag filter's library page, book detail info, and the detail screen. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    /**
     * A getter, so each use builds a new NetworkRequestUtil with its own MainScope.
     */
    private val net get() = NetworkRequestUtil(MainScope(), RuntimeEnvironment.getApplication())

    @Test
    fun libraryPageForATagListsTheBooksCarryingIt() {
        var books: List<BookItem>? = null
        // Page 1 of 20 filtered by the single tag 魔法. The set comparison makes the test ignore
        // order but not missing or extra titles.
        net.loadLibraryPage(GetNovelListRequest(1, 20, "", tagNames = listOf("魔法")), { books = it }, { throw it })
        assertTrue(StandIn.idleUntil { books != null })
        assertEquals(setOf("星屑图书馆", "放学后的炼金术"), books!!.map { it.title }.toSet())
    }

    @Test
    fun novelInfoLoadsTheBookAndABadIdFailsAtOnce() {
        var book: BookItem? = null
        net.getNovelInfo(1, onSuccess = { book = it }, onError = { throw it })
        assertTrue(StandIn.idleUntil { book != null })
        assertEquals("星屑图书馆", book!!.title)
        var error: Throwable? = null
        // There is no wait here, so id 0 must reach onError before the next line runs.
        net.getNovelInfo(0, onSuccess = {}, onError = { error = it })
        assertEquals("无效作品ID", error?.message)
    }

    @Test
    fun novelInfoScreenShowsTheTitle() {
        val intent = Intent(RuntimeEnvironment.getApplication(), NovelInfoActivity::class.java).putExtra("articleId", 4)
        val activity = Robolectric.buildActivity(NovelInfoActivity::class.java, intent).setup().get()
        assertTrue(StandIn.idleUntil { "银河便利店" in StandIn.texts(activity.window.decorView) })
    }
}
