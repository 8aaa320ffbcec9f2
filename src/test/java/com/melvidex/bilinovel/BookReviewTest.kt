/*
 * Exercises the book review list, review detail, publish, edit and chapter comment screens in
 * Robolectric. Each test starts from a reset server and a cleared community feed cache. Tests act
 * through the UI or post through BookApiService, then read the stored state back through the same
 * service, so both what is drawn and what is saved are checked. Seeded review 11 on book 1 and
 * review 12 by another user are used throughout.
 */
package com.melvidex.bilinovel

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.melvidex.bilinovel.NovelInfo.BookReviewActivity
import com.melvidex.bilinovel.NovelInfo.BookReviewDetailActivity
import com.melvidex.bilinovel.NovelInfo.BookReviewPublishActivity
import com.melvidex.bilinovel.NovelRead.ChapterCommentsActivity
import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BookApiService
import com.melvidex.bilinovel.utlis.ContentEditActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BookReviewTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each call asks RetrofitClient for the service again and does not hold a service
     * across tests.
     */
    private val api get() = RetrofitClient.getService(BookApiService::class.java)

    @Before
    fun fresh() {
        StandIn.server.reset()
        // Clearing the feed cache keeps replies, edits or locks from an earlier test from being
        // shown out of cache.
        CommunityFeedCacheStore.clearProtectedContent()
    }

    private fun detail(topicId: Long): BookReviewDetailActivity = Robolectric.buildActivity(
        BookReviewDetailActivity::class.java,
        Intent(app, BookReviewDetailActivity::class.java).putExtra("articleId", 1).putExtra("topicId", topicId),
    ).setup().get()

    /**
     * Reads the stored review back from the server. It throws if the body or data is missing.
     */
    private fun review(topicId: Long) = runBlocking { api.getBookReviewDetail(topicId) }.body()!!.data!!

    /**
     * Matches when any text under the view contains the given text as a substring. It returns
     * whether that happened before StandIn.idleUntil gave up.
     */
    private fun shown(activity: Activity, id: Int, text: String) =
        StandIn.idleUntil { StandIn.texts(activity.findViewById(id)).any { text in it } }

    private fun toast(): String = ShadowToast.getLatestToast()?.view?.let { StandIn.texts(it).joinToString() }.orEmpty()

    @Test
    fun aPublishedReviewAppearsInTheBooksList() {
        StandIn.logIn("reader", 1001)
        val list = Robolectric.buildActivity(
            BookReviewActivity::class.java, Intent(app, BookReviewActivity::class.java).putExtra("articleId", 1),
        ).setup().get()
        assertTrue(shown(list, R.id.recyclerView, "图书馆的设定很有意思"))
        list.findViewById<View>(R.id.fabAdd).performClick()
        // The add button starts the publish screen for a result. It is built from that intent, and
        // RESULT_OK is handed back afterwards so the list reloads.
        val asked = shadowOf(list).nextStartedActivityForResult
        val publish = Robolectric.buildActivity(BookReviewPublishActivity::class.java, asked.intent).setup().get()
        publish.findViewById<EditText>(R.id.etContent).setText("星光图书馆的世界观完整，人物也很可爱。")
        publish.findViewById<View>(R.id.btnSubmit).performClick()
        assertTrue(StandIn.idleUntil { publish.isFinishing })
        shadowOf(list).receiveResult(asked.intent, Activity.RESULT_OK, null)
        assertTrue(shown(list, R.id.recyclerView, "世界观完整"))
    }

    @Test
    fun aReplyShowsInTheDetailAndRaisesTheCountAnEmptyOneIsRefusedAndALikeToggles() {
        StandIn.logIn("vipreader", 1002)
        val screen = detail(11)
        assertTrue(shown(screen, R.id.recyclerView, "图书馆的设定很有意思"))
        val input = screen.findViewById<EditText>(R.id.etReplyContent)
        val send = screen.findViewById<View>(R.id.btnSubmitReply)

        // A reply of spaces only is refused with a toast, and the stored reply count stays at its
        // seeded value of 1.
        input.setText("   ")
        send.performClick()
        assertEquals("请输入回复内容", toast())
        assertEquals(1, review(11).replies)

        input.setText("")
        screen.findViewById<View>(R.id.btnReplyToolEmoji).performClick()
        val emoji = screen.findViewById<RecyclerView>(R.id.rvReplyEmoji)
        assertTrue(StandIn.idleUntil { emoji.childCount > 0 })
        // The first emoji goes into the input as a code. The typed text is then appended after it.
        emoji.getChildAt(0).performClick()
        input.append("我也很期待第二卷")
        send.performClick()
        assertTrue(shown(screen, R.id.recyclerView, "我也很期待第二卷"))
        assertEquals(2, review(11).replies)
        // The replies list holds only the new reply, stored with the emoji code ahead of the typed
        // text.
        assertEquals("[微笑]我也很期待第二卷", runBlocking { api.getBookReviewReplies(11) }.body()!!.data!!.list.single().posttext)

        val likes = { screen.findViewById<TextView>(R.id.tvLikeNum).text.toString() }
        screen.findViewById<View>(R.id.containerLike).performClick()
        // Each tap toggles the like: 5 goes to 6 and back to 5, and the stored count ends at its
        // starting value.
        assertTrue(StandIn.idleUntil { likes() == "6" })
        screen.findViewById<View>(R.id.containerLike).performClick()
        assertTrue(StandIn.idleUntil { likes() == "5" })
        assertEquals(5, review(11).likeNum)
    }

    @Test
    fun aChapterCommentPostedOnTheChapterPageIsListedUnderThatChapterAndInTheBooksChapterTab() {
        StandIn.logIn("reader", 1001)
        val page = Robolectric.buildActivity(
            ChapterCommentsActivity::class.java,
            Intent(app, ChapterCommentsActivity::class.java).putExtra("articleId", 1).putExtra("chapterId", 1001),
        ).setup().get()
        // The empty view shows first because chapter 1001 starts with no comments.
        assertTrue(StandIn.idleUntil { page.findViewById<View>(R.id.commentEmptyView).visibility == View.VISIBLE })
        page.findViewById<EditText>(R.id.chapterNewInput).setText("门打开的那一刻真美")
        page.findViewById<View>(R.id.chapterNewSubmit).performClick()
        assertTrue(shown(page, R.id.commentRecyclerView, "门打开的那一刻真美"))
        assertEquals(1, runBlocking { api.getChapterCommentThreads(1, 1001) }.body()!!.data!!.total)
        // The comment is counted under chapter 1001 only; chapter 1002 still has none.
        assertEquals(0, runBlocking { api.getChapterCommentThreads(1, 1002) }.body()!!.data!!.total)

        val book = Robolectric.buildActivity(
            BookReviewActivity::class.java, Intent(app, BookReviewActivity::class.java).putExtra("articleId", 1),
        ).setup().get()
        // The tab at index 1 shows the book's chapter comments, where the new comment must also
        // appear.
        book.findViewById<TabLayout>(R.id.reviewPageTabs).getTabAt(1)!!.select()
        assertTrue(shown(book, R.id.bookChaptersPane, "门打开的那一刻真美"))
    }

    @Test
    fun editingOnesOwnReviewChangesItsTextAndAnotherUsersReviewOffersNoEdit() {
        StandIn.logIn("reader", 1001)
        val topicId = runBlocking { api.addBookReview(1, "第一版书评内容，写得有点匆忙。") }.body()!!.data!!.topicid
        // The toolbar's more item is shown only to someone who may manage the review, here its
        // author.
        val more = { a: BookReviewDetailActivity -> a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.actionMore).isVisible }
        val own = detail(topicId)
        assertTrue(StandIn.idleUntil { more(own) })

        val edit = Robolectric.buildActivity(
            ContentEditActivity::class.java, ContentEditActivity.createIntent(own, ContentEditActivity.BOOK_REVIEW, topicId),
        ).setup().get()
        assertTrue(StandIn.idleUntil { edit.findViewById<View>(R.id.editForm).visibility == View.VISIBLE })
        edit.findViewById<EditText>(R.id.etContent).setText("第二版书评内容，补上了对结局的看法。")
        edit.findViewById<View>(R.id.btnSubmit).performClick()
        assertTrue(StandIn.idleUntil { edit.isFinishing })
        assertEquals("第二版书评内容，补上了对结局的看法。", review(topicId).content)

        val others = detail(12)
        // Waits for the other user's review to load before checking, so the menu has been updated
        // when it is read.
        assertTrue(shown(others, R.id.recyclerView, "会员读者"))
        assertFalse(more(others))
    }
    @Test
    fun aNotificationOpensTheReviewAtAReplyOnItsThirdPage() {
        StandIn.logIn("vipreader", 1002)
        // Adds 44 replies, so the target is the 45th reply on review 11.
        repeat(44) { runBlocking { api.addBookReviewReply(11, "第${it + 1}条回复") } }
        val target = runBlocking { api.addBookReviewReply(11, "第三页的目标回复") }.body()!!.data!!.postid
        val screen = Robolectric.buildActivity(
            BookReviewDetailActivity::class.java,
            Intent(app, BookReviewDetailActivity::class.java).putExtra("articleId", 1).putExtra("topicId", 11L)
                .putExtra("targetReplyId", target),
        ).setup().get()
        // The screen removes the target extra once it has handled the jump. The test waits for
        // that before looking for the reply.
        assertTrue(StandIn.idleUntil { !screen.intent.hasExtra("targetReplyId") })
        assertTrue(shown(screen, R.id.recyclerView, "第三页的目标回复"))
    }

    @Test
    fun aTapOnATopicLinkInAReplyOpensThatTopic() {
        StandIn.logIn("vipreader", 1002)
        // The reply holds a url tag that links to topic 21. Only its link text is shown in the
        // reply.
        runBlocking { api.addBookReviewReply(11, "[url=https://www.forum-site.example/showtopic/21]圈子里的讨论帖[/url]") }
        val screen = detail(11)
        assertTrue(shown(screen, R.id.recyclerView, "圈子里的讨论帖"))
        val thread = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val row = (0 until thread.childCount).map { thread.getChildAt(it) }.first { "圈子里的讨论帖" in StandIn.texts(it) }
        val content = row.findViewById<TextView>(R.id.tvContent)
        val (rowAt, contentAt) = IntArray(2).also(row::getLocationInWindow) to IntArray(2).also(content::getLocationInWindow)
        // The touch point is 2 pixels inside the content's padding. It is turned into row
        // coordinates because the events are sent to the row, not to the text view.
        val x = (contentAt[0] - rowAt[0] + content.totalPaddingLeft + 2).toFloat()
        val y = (contentAt[1] - rowAt[1] + content.totalPaddingTop + 2).toFloat()
        // A down followed by an up at the same point makes a tap on the link.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        // The started activity carries topic id 21, taken from the link.
        assertEquals(21L, shadowOf(screen).nextStartedActivity?.getLongExtra("topicId", 0L))
    }

    @Test
    fun aModeratorLocksAReviewFromItsMenuAndTheOwnerCanNoLongerReply() {
        StandIn.logIn("moderator", 1003)
        val screen = detail(11)
        val more = screen.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.actionMore)
        assertTrue(StandIn.idleUntil { more.isVisible })
        // Clicking the action view opens a popup window, not the toolbar's overflow menu.
        more.actionView!!.performClick()
        assertTrue(StandIn.idleUntil { shadowOf(app).latestPopupWindow?.isShowing == true })
        val items = listView(shadowOf(app).latestPopupWindow!!.contentView)
        // The popup's adapter items are pairs whose first part is the label, so the lock entry is
        // found by its label.
        val lock = (0 until items.adapter.count).first { (items.adapter.getItem(it) as Pair<*, *>).first == "锁定" }
        items.performItemClick(null, lock, lock.toLong())
        // A locked review hides the reply composer on the moderator's screen and stores islock as
        // 1.
        assertTrue(StandIn.idleUntil { screen.findViewById<View>(R.id.replyComposer).visibility == View.GONE })
        assertEquals(1, review(11).islock)

        StandIn.logIn("reader", 1001)
        // The review's owner, logged in again, is refused by the server with the locked message.
        assertEquals("该书评已锁定，无法回复", runBlocking { api.addBookReviewReply(11, "还能回复吗") }.body()!!.message)
    }

    /**
     * Searches the view tree depth-first for a ListView. A child that is neither a ListView nor a
     * ViewGroup fails its cast inside runCatching and counts as no match. firstNotNullOf throws
     * when no ListView is found at all.
     */
    private fun listView(view: View): ListView = view as? ListView
        ?: (0 until (view as ViewGroup).childCount).firstNotNullOf { runCatching { listView(view.getChildAt(it)) }.getOrNull() }
}
