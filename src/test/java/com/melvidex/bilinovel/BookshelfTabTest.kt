/*
 * Drives MainActivity's bookshelf tab under Robolectric against StandIn.server. Each test resets
 * or clears the user state, logs in (or stays a guest), and seeds data through BookshelfRepository
 * or bookmark preferences. It then opens the tab and polls the RecyclerView through rows() until
 * the expected titles show. Changes made through the screen are checked on the server side by
 * reloading the shelf with serverShelf(). Waits go through idleFor or StandIn.idleUntil, so queued
 * main-thread work and layout passes run before views are read.
 */
package com.melvidex.bilinovel

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.melvidex.bilinovel.Bookshelf.BookshelfRepository
import com.melvidex.bilinovel.Bookshelf.ShelfSession
import com.melvidex.bilinovel.Bookshelf.Entity.AddBookcaseRequest
import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem
import com.melvidex.bilinovel.view.CustomBottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** The bookshelf tab of the home screen: shelf list, delete, move and class filter, reading history, guest state. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp")
class BookshelfTabTest {
    /**
     * Reading StandIn.server once before any test of the class runs whatever its initialisation
     * does before the first activity is built.
     */
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    /**
     * A getter, so each access asks Robolectric for the current application instead of keeping one
     * from an earlier test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * setup() takes the activity through create, start and resume before the bottom navigation is
     * switched to the bookshelf item. Layout of the new tab is left to the idling done in rows().
     */
    private fun openShelfTab(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<CustomBottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.menu_bookshelf
        return activity
    }

    /** Title to row of the list, after the window's next layout pass. */
    private fun rows(activity: MainActivity): Map<String, View> {
        // Advances the main looper by 20 ms so posted layout and adapter updates run before the
        // list's children are read.
        idleFor(20)
        val list = activity.findViewById<RecyclerView>(R.id.bookshelfRecyclerView)
        // A hidden list, as in the guest state, counts as no rows, so callers get an empty map
        // instead of stale children.
        if (list.visibility != View.VISIBLE) return emptyMap()
        // Only attached children are read, and titles are the keys, so two rows with one title
        // collapse into a single entry.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .associateBy { it.findViewById<TextView>(R.id.bookTitle).text.toString() }
    }

    /** The stand-in's shelf. Call it only once the screen has shown a change done: the change's lock is released on the main thread. */
    private fun serverShelf(): List<BookshelfItem> = runBlocking {
        // Stays empty if the load never calls back.
        var books = emptyList<BookshelfItem>()
        // The `!!` requires a logged-in session, so this throws when logged out; only the books of
        // the loaded result are kept.
        BookshelfRepository(app).load(ShelfSession.current(app)!!, null, force = true) { books = it.books }
        books
    }

    private fun touch(list: RecyclerView, action: Int, x: Float, y: Float) {
        // Down time and event time are the same value; the event carries meta state 0.
        val now = SystemClock.uptimeMillis()
        // Dispatched to the RecyclerView itself, so its row touch handling sees the events as it
        // would from the screen.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun shelfListsTheServerEntriesAndDeleteMoveAndClassFilterWork() {
        // A reset shelf means exactly the three books added below are present, which the key-set
        // comparisons rely on.
        StandIn.server.reset()
        StandIn.logIn("reader", 1001)
        val repo = BookshelfRepository(app)
        for ((id, name) in listOf(1 to "星屑图书馆", 3 to "深渊迷宫的回声", 4 to "银河便利店")) {
            // Article ids 1, 3 and 4 are added with their titles, and each add must answer code
            // 200 in its body.
            assertEquals(200, runBlocking { repo.add(AddBookcaseRequest(id, name)) }.body()!!.code)
        }
        val activity = openShelfTab()
        val all = setOf("星屑图书馆", "深渊迷宫的回声", "银河便利店")
        assertTrue(StandIn.idleUntil { rows(activity).keys == all })

        // Swipe a row open, tap its delete strip, confirm: the stand-in no longer has it.
        val list = activity.findViewById<RecyclerView>(R.id.bookshelfRecyclerView)
        // The row is taken once; its top plus half its height puts every touch at the row's
        // vertical middle.
        val row = rows(activity).getValue("星屑图书馆")
        val y = row.top + row.height / 2f
        // Down at x=300, a 30 px move, a long move to x=0, then lift: the row is dragged left
        // across the whole width.
        touch(list, MotionEvent.ACTION_DOWN, 300f, y)
        touch(list, MotionEvent.ACTION_MOVE, 270f, y)
        touch(list, MotionEvent.ACTION_MOVE, 0f, y)
        touch(list, MotionEvent.ACTION_UP, 0f, y)
        idleFor(300)
        // A tap 20 px inside the row's right edge, where the swiped row's delete strip sits.
        touch(list, MotionEvent.ACTION_DOWN, row.width - 20f, y)
        touch(list, MotionEvent.ACTION_UP, row.width - 20f, y)
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("确定要从书架移除《星屑图书馆》吗？", shadowOf(confirm).message.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(StandIn.idleUntil { rows(activity).keys == all - "星屑图书馆" })
        // Only ids 3 and 4 remain, and this runs after the row vanished, as serverShelf()
        // requires.
        assertEquals(setOf(3, 4), serverShelf().map { it.articleid }.toSet())

        // Long-press a row and move it to 以后再看 (classid 2); that class's filter shows only it.
        rows(activity).getValue("银河便利店").performLongClick()
        // Item index 2 of the move dialog's list is the class the comment above names.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        // Returns null until the row is bound, so the poll below simply keeps waiting.
        val group = { rows(activity)["银河便利店"]?.findViewById<TextView>(R.id.bookGroup)?.text?.toString() }
        assertTrue(StandIn.idleUntil { group() == "以后再看" })
        assertEquals(2, serverShelf().single { it.articleid == 4 }.classid)
        idleFor(1_000)
        activity.findViewById<View>(R.id.classFilterText).performClick()
        // Index 3 here selects 以后再看, while the move dialog reached it at index 2, so the filter
        // list has one more entry before the classes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3)
        assertTrue(StandIn.idleUntil { rows(activity).keys == setOf("银河便利店") })
        // The filter label shows the chosen class name.
        assertEquals("以后再看", activity.findViewById<TextView>(R.id.classFilterText).text.toString())
    }

    @Test
    fun aBookReadInTheReaderComesFirstInTheReadingHistory() {
        StandIn.server.reset()
        StandIn.logIn("reader", 1001)
        // An older reading of book 4, with no title stored: the history fills it from the server.
        app.getSharedPreferences("bookmarks_user_1001", Context.MODE_PRIVATE).edit()
            .putInt("article_4_chapter", 4001).putLong("article_4_timestamp", 1L).commit()
        // Opens book 1 at chapter 1002.
        val intent = Intent(app, NovelReadActivity::class.java)
            .putExtra("articleId", 1).putExtra("chapterId", 1002).putExtra("articleName", "星屑图书馆")
        val reader = Robolectric.buildActivity(NovelReadActivity::class.java, intent).setup()
        // Waits until the reader's view tree holds a phrase from chapter 1002's text, so the
        // chapter really loaded.
        assertTrue(StandIn.idleUntil { StandIn.texts(reader.get().window.decorView).any { "她愣在原地" in it } })
        // The reader is taken through pause, stop and destroy, so its lifecycle ends before the
        // home screen opens.
        reader.pause().stop().destroy()

        val activity = openShelfTab()
        // Tab index 1 holds the reading history.
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        // Rows are sorted by their top edge, giving on-screen order.
        val history = { rows(activity).entries.sortedBy { it.value.top }.map { it.key } }
        // Book 1 (read just now) must come before book 4 (timestamp 1), whose title the history
        // fills in.
        assertTrue(StandIn.idleUntil { history() == listOf("星屑图书馆", "银河便利店") })

        // Tapping it goes back to the reader at the chapter read.
        rows(activity).getValue("星屑图书馆").performClick()
        // nextStartedActivity consumes the intent the tap started.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(NovelReadActivity::class.java.name, next.component?.className)
        assertEquals(1002, next.getIntExtra("chapterId", -1))
    }

    @Test
    fun aGuestSeesTheLoginHintInsteadOfAShelf() {
        // With the "user" preferences cleared, no session exists, which puts the screen in guest
        // state.
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit()
        val activity = openShelfTab()
        // Runs every task already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyView).visibility)
        assertEquals("登录后查看书架", activity.findViewById<TextView>(R.id.emptyTitle).text.toString())
        // rows() returns an empty map because the list is not visible.
        assertTrue(rows(activity).isEmpty())
    }
}
