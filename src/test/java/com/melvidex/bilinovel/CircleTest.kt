package com.melvidex.bilinovel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melvidex.bilinovel.MainFragmentPager.CirclePostDetailActivity
import com.melvidex.bilinovel.MainFragmentPager.CirclePublishActivity
import com.melvidex.bilinovel.view.CustomBottomNavigationView
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream

/** Circle: publish with an image, find it at the top of its section, open it, reply, like, edit. */
@RunWith(RobolectricTestRunner::class)
class CircleTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    /**
     * A getter, so every use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The topic as the stand-in has it, read outside the app. */
    private fun storedTopic(topicId: Long): JsonObject {
        // Reads the topic with the moderator's token and an empty POST body, apart from the app's
        // own client and session.
        val request = Request.Builder().url(StandIn.server.baseUrl() + "client/bilinovel/circle/detail?topicId=$topicId")
            .header("Authorization", StandIn.server.tokenFor("moderator")).post(ByteArray(0).toRequestBody()).build()
        // The response is closed by use, and only its data object is returned.
        return OkHttpClient().newCall(request).execute()
            .use { JsonParser.parseString(it.body!!.string()).asJsonObject.getAsJsonObject("data") }
    }

    /**
     * Builds and fully sets up a fresh publish screen for each intent, so a refused form and a
     * later publish never share views.
     */
    private fun publisher(intent: Intent) = Robolectric.buildActivity(CirclePublishActivity::class.java, intent).setup().get()

    /**
     * Sets both fields and then presses submit. Validation and sending are both triggered by that
     * single click.
     */
    private fun fill(activity: Activity, title: String, content: String) {
        activity.findViewById<EditText>(R.id.etTitle).setText(title)
        activity.findViewById<EditText>(R.id.etContent).setText(content)
        activity.findViewById<View>(R.id.btnSubmit).performClick()
    }

    /** The latest toast's text, whether ToastUtils drew its own view or fell back to a plain toast. */
    private fun toastTexts() =
        listOfNotNull(ShadowToast.getTextOfLatestToast()) + ShadowToast.getLatestToast()?.view?.let { StandIn.texts(it) }.orEmpty()

    @Test
    fun aPublishedPostTopsItsSectionTakesAReplyAndOneLikeAndOnlyItsAuthorEditsIt() {
        // The reset clears earlier tests' posts and request log, so the "lists it first" and
        // request-count checks start from a known state.
        StandIn.server.reset()
        StandIn.logIn("reader", 1001)
        val title = "周末读完的一本书"
        val body = "推荐一本温暖的日常小说，适合周末阅读。"

        // An empty title is refused on the form; nothing is sent.
        val refused = publisher(CirclePublishActivity.createIntent(app, 2, "推书"))
        fill(refused, "", body)
        assertEquals("标题至少需要5个字（空格、换行不计）", refused.findViewById<TextInputLayout>(R.id.titleLayout).error)
        // The form's error alone is not enough. This line proves that no publish request reached
        // the server.
        assertFalse(StandIn.server.requestLog().any { it.endsWith("circle/publish") })

        // Publish in section 推书 (as its tab's publish button opens it) with one picked image.
        val publish = publisher(CirclePublishActivity.createIntent(app, 2, "推书"))
        val image = Uri.parse("content://picker.test/picked.png")
        // The resolver serves three bytes for this Uri, so the upload has real content to read.
        shadowOf(app.contentResolver).registerInputStreamSupplier(image) { ByteArrayInputStream(byteArrayOf(1, 2, 3)) }
        val strip = publish.findViewById<RecyclerView>(R.id.rvComposerImages)
        // Waits until the composer's image strip has at least one item. Tapping the first item
        // starts the picker.
        assertTrue(StandIn.idleUntil { strip.childCount > 0 })
        strip.getChildAt(0).performClick()
        val pick = shadowOf(publish).nextStartedActivityForResult
        // Answers the picker's request with the registered Uri, as a gallery would.
        shadowOf(publish).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        fill(publish, title, body)
        // The publish screen finishing is taken as the sign that the upload and publish succeeded.
        assertTrue(StandIn.idleUntil { publish.isFinishing })

        // The circle tab's 推书 section lists it first; a tap opens its detail.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setting the selected item switches to the circle tab, the same as tapping it.
        main.findViewById<CustomBottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.menu_quanzi
        val tabs = main.findViewById<TabLayout>(R.id.quanziTabLayout)
        assertTrue(StandIn.idleUntil { (0 until tabs.tabCount).any { tabs.getTabAt(it)!!.text == "推书" } })
        // The section's position is looked up by title, because the tab order comes from the
        // server. That same index is used below for the pager page.
        val section = (0 until tabs.tabCount).first { tabs.getTabAt(it)!!.text == "推书" }
        tabs.getTabAt(section)!!.select()
        // ViewPager2 keeps its pages in an inner RecyclerView as its first child, so holders can
        // be looked up by adapter position.
        val pages = main.findViewById<ViewPager2>(R.id.quanziViewPager).getChildAt(0) as RecyclerView
        // The first post row in that section's list, or null while the page or its list has not
        // been bound yet.
        fun firstPost() = pages.findViewHolderForAdapterPosition(section)?.itemView
            ?.findViewById<RecyclerView>(R.id.quanziPageRecyclerView)?.findViewHolderForAdapterPosition(0)?.itemView
        assertTrue(StandIn.idleUntil { firstPost()?.let { title in StandIn.texts(it) } == true })
        firstPost()!!.performClick()
        val opened = shadowOf(main).nextStartedActivity
        val topicId = opened.getLongExtra("topicId", 0L)
        // The server must have kept exactly one attachment URL, the single picked image.
        assertEquals(1, storedTopic(topicId).getAsJsonArray("attachmentUrls").size())

        val detail = Robolectric.buildActivity(CirclePostDetailActivity::class.java, opened).setup().get()
        val thread = detail.findViewById<RecyclerView>(R.id.recyclerView)
        // The thread shows the post's title and body before any reply is added.
        assertTrue(StandIn.idleUntil { StandIn.texts(thread).containsAll(listOf(title, body)) })
        detail.findViewById<EditText>(R.id.etReplyContent).setText("同推，写得真好")
        detail.findViewById<View>(R.id.btnSubmitReply).performClick()
        assertTrue(StandIn.idleUntil { "同推，写得真好" in StandIn.texts(thread) })
        // Back at the post (the new reply was scrolled to), a second tap while the first like is
        // on its way is not sent.
        fun header() = thread.findViewHolderForAdapterPosition(0)?.itemView
        // Submitting the reply scrolled the thread away, so the header is scrolled back into view
        // and rebound before the like taps.
        thread.scrollToPosition(0)
        assertTrue(StandIn.idleUntil { header() != null })
        header()!!.findViewById<View>(R.id.containerLike).performClick()
        // The second tap comes right after the first, with no idle between them, while the first
        // like is still in flight.
        header()!!.findViewById<View>(R.id.containerLike).performClick()
        assertTrue(StandIn.idleUntil { header()?.findViewById<TextView>(R.id.tvLikeNum)?.text == "1" })
        assertTrue(StandIn.idleUntil { storedTopic(topicId)["likeNum"].asInt == 1 })
        // Exactly one like request must be logged, even though the like count is 1 both on screen
        // and on the server.
        assertEquals(1, StandIn.server.requestLog().count { it.endsWith("circle/like") })

        // The author saves a new title; another user's save is refused.
        val edit = CirclePublishActivity.createEditIntent(app, topicId, 2, "推书", title, body)
        val ownEdit = publisher(edit)
        fill(ownEdit, "周末读完的两本书", body)
        assertTrue(StandIn.idleUntil { ownEdit.isFinishing })
        // Switching the login means the same edit is now sent as user 1002.
        StandIn.logIn("vipreader", 1002)
        val otherEdit = publisher(edit)
        fill(otherEdit, "被别人改掉的标题", body)
        assertTrue(StandIn.idleUntil { "只能编辑自己的帖子" in toastTexts() })
        // A refused edit leaves the screen open, and the stored title stays the one saved by the
        // author.
        assertFalse(otherEdit.isFinishing)
        assertEquals("周末读完的两本书", storedTopic(topicId)["title"].asString)
    }
}
