package com.melvidex.bilinovel

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.melvidex.bilinovel.MainFragmentPager.CirclePostDetailActivity
import com.melvidex.bilinovel.NovelInfo.BookReviewDetailActivity
import com.melvidex.bilinovel.NovelRead.ChapterCommentsActivity
import com.melvidex.bilinovel.User.UserDetailActivity
import com.melvidex.bilinovel.User.UserMenuPageActivity
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BookApiService
import com.melvidex.bilinovel.http.Service.NotificationApiService
import kotlinx.coroutines.runBlocking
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

@RunWith(RobolectricTestRunner::class)
class PersonalCentreTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val notices get() = RetrofitClient.getService(NotificationApiService::class.java)

    @Before
    fun fresh() = StandIn.server.reset()

    private fun page(type: String): Activity =
        Robolectric.buildActivity(UserMenuPageActivity::class.java, UserMenuPageActivity.createIntent(app, type)).setup().get()

    /** Waits for the page's row whose first line starts with [title], clicks it and returns the screen it opened. */
    private fun open(activity: Activity, title: String): android.content.Intent {
        val rows = activity.findViewById<ViewGroup>(R.id.menuPageRoot)
        assertTrue(StandIn.idleUntil { StandIn.texts(rows).any { it.startsWith(title) } })
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { row -> StandIn.texts(row).firstOrNull()?.startsWith(title) == true }.performClick()
        return shadowOf(activity).nextStartedActivity
    }

    private fun unread(): Int = runBlocking { notices.getUnreadCount() }.body()!!.data!!

    @Test
    fun ownReviewPostAndChapterCommentAreListedAndOpenTheirDetail() {
        StandIn.logIn("reader", 1001)
        runBlocking { RetrofitClient.getService(BookApiService::class.java).addChapterComment(1, 1002, "会说话的书太可爱了") }

        val review = open(page("reviews"), "好书推荐")
        assertEquals(BookReviewDetailActivity::class.java.name, review.component?.className)
        assertEquals(11L, review.getLongExtra("topicId", 0))

        val post = open(page("posts"), "今天读什么")
        assertEquals(CirclePostDetailActivity::class.java.name, post.component?.className)
        assertEquals(21L, post.getLongExtra("topicId", 0))

        val comment = open(page("chapter_comments"), "星屑图书馆 · 第二章 会说话的书")
        assertEquals(ChapterCommentsActivity::class.java.name, comment.component?.className)
        assertEquals(1002, comment.getIntExtra("chapterId", 0))
    }

    @Test
    fun anotherUsersReplyIsAnUnreadNoticeThatOpeningMarksRead() {
        StandIn.logIn("vipreader", 1002)
        runBlocking { RetrofitClient.getService(BookApiService::class.java).addBookReviewReply(11, "同意，第二卷更好看") }
        StandIn.logIn("reader", 1001)
        assertEquals(2, unread())

        val centre = page("messages")
        val opened = open(centre, "● 会员读者 回复了你的书评")
        assertEquals(BookReviewDetailActivity::class.java.name, opened.component?.className)
        assertEquals(11L, opened.getLongExtra("topicId", 0))
        assertTrue(StandIn.idleUntil { unread() == 1 })
        val again = page("messages").findViewById<View>(R.id.menuPageRoot)
        assertTrue(StandIn.idleUntil { "会员读者 回复了你的书评" in StandIn.texts(again) })
    }

    @Test
    fun anotherUsersProfileShowsTheirNameAndSignature() {
        StandIn.logIn("reader", 1001)
        val profile = Robolectric.buildActivity(
            UserDetailActivity::class.java, UserDetailActivity.createIntent(app, 1003L),
        ).setup().get()
        assertTrue(StandIn.idleUntil { "维护秩序" in profile.findViewById<TextView>(R.id.tvUserIntro).text.toString() })
        assertEquals("版主", profile.findViewById<TextView>(R.id.tvProfileName).text.toString())
    }
}
