/*
 * Exercises the user menu pages (UserMenuPageActivity for "reviews", "posts", "chapter_comments"
 * and "messages") and another user's profile against the StandIn server. Each test resets the
 * server and the shared PersonalContentCache, then logs in. Some tests first seed replies or a
 * chat message through the app's own Retrofit services. Screens are read by visible text rather
 * than by id: view waits for a TextView whose text starts with a given prefix, and click, open and
 * row build on it. Intents a page starts are taken from Robolectric's shadow and checked for their
 * target class and extras.
 */
package com.melvidex.bilinovel

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melvidex.bilinovel.MainFragmentPager.CirclePostDetailActivity
import com.melvidex.bilinovel.NovelInfo.BookReviewDetailActivity
import com.melvidex.bilinovel.NovelRead.ChapterCommentsActivity
import com.melvidex.bilinovel.User.UserDetailActivity
import com.melvidex.bilinovel.User.UserMenuPageActivity
import com.melvidex.bilinovel.cache.PersonalContentCache
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BookApiService
import com.melvidex.bilinovel.http.Service.NotificationApiService
import com.melvidex.bilinovel.http.Service.PrivateMessageApiService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PersonalCentreTest {
    companion object {
        /**
         * Reading StandIn.server before the tests forces it into being before the first reset.
         */
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * These getters call RetrofitClient.getService on every access, so seeding goes through the
     * same client the pages use.
     */
    private val notices get() = RetrofitClient.getService(NotificationApiService::class.java)
    private val api get() = RetrofitClient.getService(BookApiService::class.java)

    @Before
    fun fresh() {
        StandIn.server.reset()
        // Clearing the shared cache keeps a page from showing lists cached by an earlier test
        // instead of the freshly reset data.
        PersonalContentCache.shared.invalidate()
    }

    /**
     * createIntent builds the intent for the given menu type, and setup runs the activity up to
     * resumed.
     */
    private fun page(type: String): UserMenuPageActivity =
        Robolectric.buildActivity(UserMenuPageActivity::class.java, UserMenuPageActivity.createIntent(app, type)).setup().get()

    /** The first text on the screen starting with [text], once shown. */
    private fun view(activity: Activity, text: String): TextView {
        var found: TextView? = null
        // A depth-first search in child index order. It returns the first TextView whose text
        // starts with text, or null if there is none.
        fun find(v: View): TextView? = when {
            v is TextView && v.text.startsWith(text) -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // idleUntil keeps polling the whole window until a match exists. The also block captures
        // the match, so the !! below cannot be reached without one.
        assertTrue("no \"$text\"", StandIn.idleUntil { find(activity.window.decorView)?.also { found = it } != null })
        return found!!
    }

    /** Clicks the text starting with [text] (or the row holding it). */
    private fun click(activity: Activity, text: String) {
        var v: View = view(activity, text)
        // Climbs from the text to its nearest clickable ancestor. If none is clickable, the cast
        // fails once the climb passes the window's root view.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
    }

    /** Clicks the row starting with [title] and returns the screen it opened. */
    private fun open(activity: Activity, title: String): android.content.Intent {
        click(activity, title)
        // nextStartedActivity takes the next intent the activity started out of Robolectric's
        // queue, so each call sees a different start.
        return shadowOf(activity).nextStartedActivity
    }

    /** The texts of the row whose first line starts with [title]. */
    private fun row(activity: Activity, title: String) = StandIn.texts(view(activity, title).parent as View)

    /**
     * Counts texts on screen that start with prefix, for example one per reply row in a list.
     */
    private fun count(activity: Activity, prefix: String) = StandIn.texts(activity.window.decorView).count { it.startsWith(prefix) }

    /**
     * The server's unread notice count. The !! calls fail the test if the body or its data is
     * missing.
     */
    private fun unread(): Int = runBlocking { notices.getUnreadCount() }.body()!!.data!!

    /**
     * Joins the texts inside the latest toast's view, or gives "" when no toast has been shown.
     */
    private fun toast() = ShadowToast.getLatestToast()?.view?.let { StandIn.texts(it).joinToString() }.orEmpty()

    @Test
    fun myReviewsShowBothTabsWithTotalsPageTheRepliesAndDeleteAReviewLeavingTheEmptyMessage() {
        StandIn.logIn("reader", 1001)
        // The twenty seeded replies make the replies tab total 21. Only 20 rows show until "加载更多"
        // is tapped, which brings in the 21st.
        runBlocking { repeat(20) { api.addBookReviewReply(13, "第 $it 条回复") } }

        val reviews = page("reviews")
        view(reviews, "回复（21）")
        val review = open(reviews, "好书推荐")
        assertEquals(BookReviewDetailActivity::class.java.name, review.component?.className)
        // The review row opens BookReviewDetailActivity on topic 11.
        assertEquals(11L, review.getLongExtra("topicId", 0))

        click(reviews, "回复（21）")
        view(reviews, "加载更多")
        assertEquals(20, count(reviews, "回复书评：炼金工坊真好"))
        click(reviews, "加载更多")
        assertTrue(StandIn.idleUntil { count(reviews, "回复书评：炼金工坊真好") == 21 })
        val reply = open(reviews, "同意，结尾的炼成也很好看。")
        assertEquals(13L, reply.getLongExtra("topicId", 0))
        // A reply opens its review's topic (13) and also names the reply to jump to (41).
        assertEquals(41L, reply.getLongExtra("targetReplyId", 0))

        click(reviews, "书评（1）")
        click(reviews, "删除")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        view(reviews, "还没有发布过书评")
        view(reviews, "书评（0）")
        view(reviews, "回复（21）")
    }

    @Test
    fun myPostsShowBothTabsWithTotalsAndOpenThePostOrTheReplyInIt() {
        StandIn.logIn("reader", 1001)
        val posts = page("posts")
        view(posts, "回复（1）")
        view(posts, "帖子（1）")
        val post = open(posts, "今天读什么")
        assertEquals(CirclePostDetailActivity::class.java.name, post.component?.className)
        // The post row opens topic 21. In the replies tab, a reply opens the same topic and
        // targets reply 32.
        assertEquals(21L, post.getLongExtra("topicId", 0))

        click(posts, "回复（1）")
        val reply = open(posts, "回复帖子：今天读什么")
        assertEquals(21L, reply.getLongExtra("topicId", 0))
        assertEquals(32L, reply.getLongExtra("targetReplyId", 0))
    }

    @Test
    fun myChapterCommentsShowCommentsAndRepliesWithTotalsAndOpenTheChapterPage() {
        StandIn.logIn("reader", 1001)
        val chapters = page("chapter_comments")
        view(chapters, "章评（1）")
        view(chapters, "回复（1）")
        val comment = open(chapters, "放学后的炼金术 · 序章 遗产")
        assertEquals(ChapterCommentsActivity::class.java.name, comment.component?.className)
        // A chapter comment row opens the chapter's comment page with chapterId 2001.
        assertEquals(2001, comment.getIntExtra("chapterId", 0))

        click(chapters, "回复（1）")
        // In a reply row, the first text is "book · chapter" and the second is the reply's
        // content.
        assertEquals(listOf("放学后的炼金术 · 终章 炼成", "祖父想说的话终于传到了。"), row(chapters, "放学后的炼金术 · 终章 炼成").take(2))
    }

    @Test
    fun theMessageCentreMergesChatsAndNoticesCountsEachNoticeTypeAndMarksAllRead() {
        StandIn.logIn("vipreader", 1002)
        runBlocking {
            repeat(2) { api.addBookReviewReply(11, "同意 $it") }
            // The [at=1001]…[/at] markup names user 1001 in the reply, which should give reader an
            // @ notice.
            api.addBookReviewReply(12, "[at=1001]阅读者[/at] 也来看看")
        }
        // The latch holds the test until the socket, opened with vipreader's token, reports
        // onOpen, for at most 5 seconds, because a message sent earlier could be lost.
        val opened = CountDownLatch(1)
        val chat = OkHttpClient().newWebSocket(
            Request.Builder().url(StandIn.server.chatUrl()).header("Authorization", StandIn.server.tokenFor("vipreader")).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
            })
        assertTrue(opened.await(5, TimeUnit.SECONDS))
        chat.send("""{"type":"send","clientMessageId":"m1","toid":1001,"content":"在线吗"}""")
        StandIn.logIn("reader", 1001)
        // Logged in as reader, the test polls the private-message unread count until it reaches 1,
        // proving the chat message was stored before the socket closes.
        assertTrue(StandIn.idleUntil { runBlocking { RetrofitClient.getService(PrivateMessageApiService::class.java).getUnreadCount() }.body()!!.data == 1 })
        chat.close(1000, null)

        val centre = page("messages")
        assertEquals(listOf("书评通知", "2 条未读"), row(centre, "书评通知"))
        assertEquals(listOf("帖子通知", "1 条未读"), row(centre, "帖子通知"))
        assertEquals(listOf("@我的", "1 条未读"), row(centre, "@我的"))
        val texts = StandIn.texts(centre.window.decorView)
        // indexOf gives -1 for a missing text. Once order equals its sorted copy, every index is
        // at least the first one, so the check that the first is >= 0 proves all five texts are
        // present, the chat row first.
        val order = listOf("会员读者（1 条未读）", "● 会员读者 赞了你的帖子", "今天读什么", "版主 回复了你的书评", "同感").map { texts.indexOf(it) }
        assertEquals(order.sorted(), order)
        assertTrue(order.first() >= 0)

        click(centre, "@我的")
        view(centre, "● 会员读者 在书评中提到了你")
        // Back leaves the @ list and returns to the centre's overview, where "全部已读" is shown.
        centre.onBackPressedDispatcher.onBackPressed()
        click(centre, "全部已读")
        // After mark-all-read, every type row shows "暂无未读" and the server's count drops to 0.
        assertTrue(StandIn.idleUntil { toast() == "已全部标记为已读" && row(centre, "书评通知") == listOf("书评通知", "暂无未读") })
        assertEquals(listOf("@我的", "暂无未读"), row(centre, "@我的"))
        assertEquals(0, unread())
    }

    @Test
    fun anotherUsersReplyIsAnUnreadNoticeThatOpeningMarksRead() {
        StandIn.logIn("vipreader", 1002)
        runBlocking { RetrofitClient.getService(BookApiService::class.java).addBookReviewReply(11, "同意，第二卷更好看") }
        StandIn.logIn("reader", 1001)
        // One reply was just seeded, so the other unread notice is already on the server after
        // reset.
        assertEquals(2, unread())

        val centre = page("messages")
        val opened = open(centre, "● 会员读者 回复了你的书评")
        assertEquals(BookReviewDetailActivity::class.java.name, opened.component?.className)
        assertEquals(11L, opened.getLongExtra("topicId", 0))
        // Opening the notice marks it read on the server, which lowers the count from 2 to 1.
        assertTrue(StandIn.idleUntil { unread() == 1 })
        val again = page("messages").findViewById<View>(R.id.menuPageRoot)
        // A freshly opened centre still lists the notice after it has been read.
        assertTrue(StandIn.idleUntil { "会员读者 回复了你的书评" in StandIn.texts(again) })
    }

    @Test
    fun anotherUsersProfileShowsTheirNameAndSignature() {
        StandIn.logIn("reader", 1001)
        // User 1003's profile: the signature loads asynchronously and is polled for, and the name
        // is checked once the signature is shown.
        val profile = Robolectric.buildActivity(
            UserDetailActivity::class.java, UserDetailActivity.createIntent(app, 1003L),
        ).setup().get()
        assertTrue(StandIn.idleUntil { "维护秩序" in profile.findViewById<TextView>(R.id.tvUserIntro).text.toString() })
        assertEquals("版主", profile.findViewById<TextView>(R.id.tvProfileName).text.toString())
    }
}
