/*
 * Robolectric tests for circle topics, mentions, review-reply likes and private chat, mixing app
 * screens with direct calls to StandIn.server made outside the app. A shared OkHttpClient posts
 * forms and opens chat WebSockets as other accounts (vipreader, moderator) to seed state or read
 * back what a screen sent. Each test resets the server and clears CommunityFeedCacheStore's
 * protected content, then logs in for itself. Popup menus are driven by label through topicMenu
 * and pick. Chat tests first run chatLogIn so the chat manager's stored token and the local
 * message store match the fresh server.
 */
package com.melvidex.bilinovel

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melvidex.bilinovel.MainFragmentPager.CirclePostDetailActivity
import com.melvidex.bilinovel.MainFragmentPager.CirclePublishActivity
import com.melvidex.bilinovel.NovelInfo.BookReviewDetailActivity
import com.melvidex.bilinovel.User.ChatConversationActivity
import com.melvidex.bilinovel.chat.ChatSocketManager
import com.melvidex.bilinovel.chat.PrivateMessageLocalStore
import com.melvidex.bilinovel.utlis.ContentEditActivity
import com.melvidex.bilinovel.utlis.ForumTextFormatter
import com.melvidex.bilinovel.utlis.MentionChipSpan
import com.melvidex.bilinovel.view.CustomBottomNavigationView
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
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
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Circle post detail, circle search and @mentions, review reply likes, chat quotes and unblocking. */
@RunWith(RobolectricTestRunner::class)
class SocialExtrasTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
        /**
         * One client serves every test's HTTP calls and WebSockets.
         */
        private val http = OkHttpClient()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        StandIn.tokenFromThisTest()
        StandIn.server.reset()
        // The cache store is reached through the class rather than an instance, so its contents
        // persist across tests unless cleared here.
        com.melvidex.bilinovel.cache.CommunityFeedCacheStore.clearProtectedContent()
    }

    /** A form POST to the stand-in as [uname], outside the app; returns the whole reply. */
    private fun call(uname: String, path: String, form: Map<String, String> = emptyMap()): JsonObject {
        // Fields are added in map order; an empty map still yields a POST, with an empty form.
        val body = FormBody.Builder().apply { form.forEach { (k, v) -> add(k, v) } }.build()
        // path may carry a query string; it is appended unchanged after the client/bilinovel/
        // prefix.
        val request = Request.Builder().url(StandIn.server.baseUrl() + "client/bilinovel/" + path)
            .header("Authorization", StandIn.server.tokenFor(uname)).post(body).build()
        // use closes the response; a body that is not a JSON object makes asJsonObject throw.
        return http.newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /**
     * Publishes a topic in section 2 and returns the new topicId from the reply's data.
     */
    private fun newTopic(uname: String) = call(uname, "circle/publish?sectionId=2&title=今天刚读完的新书", mapOf("content" to "一本温暖的日常小说。"))
        .getAsJsonObject("data")["topicId"].asLong

    private fun detail(intent: Intent) = Robolectric.buildActivity(CirclePostDetailActivity::class.java, intent).setup().get()
    /**
     * topicId is passed as a Long extra.
     */
    private fun detail(topicId: Long) = detail(Intent(app, CirclePostDetailActivity::class.java).putExtra("topicId", topicId))

    /**
     * True once any text under view contains text as a substring.
     */
    private fun shown(view: View, text: String) = StandIn.idleUntil { StandIn.texts(view).any { text in it } }

    /** Opens the detail's toolbar menu and picks [label] from the popup that follows. */
    private fun topicMenu(activity: Activity, label: String) {
        // The popup showing now is recorded, so pick waits for a newer one.
        val before = shadowOf(app).latestPopupWindow
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.actionMore, 0)
        pick(label, before)
    }

    private fun pick(label: String, before: Any?) {
        // Waits for a popup that differs from before and is showing, which skips one left over
        // from an earlier menu.
        assertTrue(StandIn.idleUntil { shadowOf(app).latestPopupWindow.let { it !== before && it?.isShowing == true } })
        val items = listView(shadowOf(app).latestPopupWindow!!.contentView)
        // Each adapter item is a Pair whose first is the label; first throws if no row has that
        // label.
        val at = (0 until items.adapter.count).first { (items.adapter.getItem(it) as Pair<*, *>).first == label }
        items.performItemClick(null, at, at.toLong())
    }

    /**
     * Depth-first search: runCatching turns a failed cast on a non-ViewGroup leaf, or a subtree
     * with no ListView, into null; firstNotNullOf throws if no child yields a list.
     */
    private fun listView(view: View): ListView = view as? ListView
        ?: (0 until (view as ViewGroup).childCount).firstNotNullOf { runCatching { listView(view.getChildAt(it)) }.getOrNull() }

    /**
     * android.R.id.button1 is the positive button of the latest dialog.
     */
    private fun confirmDialog() = ShadowDialog.getLatestDialog().findViewById<View>(android.R.id.button1).performClick()

    @Test
    fun aReplyWithAnImageIsSentAndShownWithIt() {
        StandIn.logIn("reader", 1001)
        val screen = detail(21)
        val thread = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(shown(thread, "今天读什么"))
        val image = Uri.parse("content://picker.test/reply.png")
        // The content URI resolves to three bytes, enough to serve as the picked image's data.
        shadowOf(app.contentResolver).registerInputStreamSupplier(image) { ByteArrayInputStream(byteArrayOf(1, 2, 3)) }
        screen.findViewById<View>(R.id.btnReplyToolImage).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        // Hands the picker's result back to the detail page as if the user picked the image.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.rvComposerImages).visibility)
        screen.findViewById<EditText>(R.id.etReplyContent).setText("附上书的封面")
        screen.findViewById<View>(R.id.btnSubmitReply).performClick()
        assertTrue(shown(thread, "附上书的封面"))
        val stored = call("reader", "circle/replies?topicId=21&pageNum=1&pageSize=20").getAsJsonObject("data")
            .getAsJsonArray("list").map { it.asJsonObject }.single { it["posttext"].asString == "附上书的封面" }
        // The server stored exactly one attachment with the reply.
        assertEquals(1, stored.getAsJsonArray("attachmentUrls").size())
        // After a successful send the composer's image strip is hidden again.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.rvComposerImages).visibility)
    }

    @Test
    fun theAuthorEditsTheTopicThroughTheEditorFromItsMenu() {
        StandIn.logIn("reader", 1001)
        val topicId = newTopic("reader")
        val screen = detail(topicId)
        val thread = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(shown(thread, "今天刚读完的新书"))
        topicMenu(screen, "编辑")
        // The editor is started for a result; the test builds it from that same intent.
        val asked = shadowOf(screen).nextStartedActivityForResult
        val edit = Robolectric.buildActivity(ContentEditActivity::class.java, asked.intent).setup().get()
        // The form is shown only once the topic has loaded into it.
        assertTrue(StandIn.idleUntil { edit.findViewById<View>(R.id.editForm).visibility == View.VISIBLE })
        assertEquals("今天刚读完的新书", edit.findViewById<EditText>(R.id.etTitle).text.toString())
        edit.findViewById<EditText>(R.id.etTitle).setText("今天刚读完的两本新书")
        edit.findViewById<View>(R.id.btnSubmit).performClick()
        assertTrue(StandIn.idleUntil { edit.isFinishing })
        // Feeding RESULT_OK back is what makes the detail page reload and show the new title.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null)
        assertTrue(shown(thread, "今天刚读完的两本新书"))
    }

    @Test
    fun theOwnerDeletesTheTopicAndTheScreenCloses() {
        StandIn.logIn("reader", 1001)
        val screen = detail(21)
        assertTrue(shown(screen.findViewById(R.id.recyclerView), "今天读什么"))
        topicMenu(screen, "删除")
        confirmDialog()
        assertTrue(StandIn.idleUntil { screen.isFinishing })
        // Deleted topics answer with code 404.
        assertEquals(404, call("reader", "circle/detail?topicId=21")["code"].asInt)
    }

    @Test
    fun aModeratorLocksAnotherUsersTopicFromItsMenu() {
        StandIn.logIn("moderator", 1003)
        val screen = detail(21)
        assertTrue(shown(screen.findViewById(R.id.recyclerView), "今天读什么"))
        topicMenu(screen, "管理")
        // The manage item opens a second popup, so pick waits for one newer than the menu that
        // just closed.
        pick("锁定", shadowOf(app).latestPopupWindow)
        assertTrue(StandIn.idleUntil {
            // Polls the server until the topic reads as locked (islock 1).
            call("moderator", "content/manage_info", mapOf("type" to "circle_topic", "id" to "21"))
                .getAsJsonObject("data")["islock"].asInt == 1
        })
    }

    @Test
    fun aNotificationOpensTheTopicAtAFoldedReply() {
        StandIn.logIn("reader", 1001)
        for (text in listOf("第二条楼中楼", "第三条楼中楼")) {
            // Two sub-replies under post 31 come before the target, so the target is the third in
            // that nested thread.
            call("vipreader", "circle/reply?topicId=21&replyPid=31", mapOf("posttext" to text))
        }
        val target = call("vipreader", "circle/reply?topicId=21&replyPid=31", mapOf("posttext" to "通知指向的这一条"))
            .getAsJsonObject("data").getAsJsonObject("reply")["postid"].asLong
        val screen = detail(
            Intent(app, CirclePostDetailActivity::class.java)
                .putExtra("topicId", 21L).putExtra("notifyId", 0L).putExtra("targetReplyId", target)
        )
        // The folded target must be shown without any tap.
        assertTrue(shown(screen.findViewById(R.id.recyclerView), "通知指向的这一条"))
        // The page drops targetReplyId from its intent once used, so it does not jump again.
        assertFalse(screen.intent.hasExtra("targetReplyId"))
    }

    @Test
    fun aNotificationOpensTheTopicAtAReplyOnItsThirdPage() {
        StandIn.logIn("reader", 1001)
        // 44 replies go in first, so the target is the 45th, which the test name places on the
        // third page (for example replies 41–60 at 20 a page).
        repeat(44) { call("vipreader", "circle/reply?topicId=21", mapOf("posttext" to "第${it + 1}条回复")) }
        val target = call("vipreader", "circle/reply?topicId=21", mapOf("posttext" to "第三页的目标回复"))
            .getAsJsonObject("data").getAsJsonObject("reply")["postid"].asLong
        val screen = detail(Intent(app, CirclePostDetailActivity::class.java).putExtra("topicId", 21L).putExtra("targetReplyId", target))
        // Waiting for the extra to be consumed shows the page finished its jump before the text is
        // checked.
        assertTrue(StandIn.idleUntil { !screen.intent.hasExtra("targetReplyId") })
        assertTrue(shown(screen.findViewById(R.id.recyclerView), "第三页的目标回复"))
    }

    @Test
    fun aPostKeepsTextBetweenAngleSignsThatIsNoParagraphTag() {
        // Text in angle brackets that is not a paragraph tag survives formatting unchanged.
        assertEquals("画师在<pixiv>上更新了", ForumTextFormatter.format("画师在<pixiv>上更新了").toString())
    }

    @Test
    fun theMentionPickerInsertsAChipForAContact() {
        StandIn.logIn("reader", 1001)
        val opened = CountDownLatch(1)
        val socket = http.newWebSocket(
            Request.Builder().url(StandIn.server.chatUrl()).header("Authorization", StandIn.server.tokenFor("vipreader")).build(),
            object : WebSocketListener() {
                // Counts down on the socket's own thread; the test thread waits on the latch.
                override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
            })
        assertTrue(opened.await(5, TimeUnit.SECONDS))
        // A message from vipreader to 1001 gives the reader a contact for the picker to list.
        socket.send("""{"type":"send","clientMessageId":"m1","toid":1001,"content":"你好"}""")
        // Unread count 1 shows the server delivered it before the socket closes.
        assertTrue(StandIn.idleUntil { call("reader", "message/unread_count")["data"].asInt == 1 })
        socket.close(1000, null)

        val publish = Robolectric.buildActivity(CirclePublishActivity::class.java, CirclePublishActivity.createIntent(app, 2, "推书")).setup().get()
        val content = publish.findViewById<EditText>(R.id.etContent)
        content.setText("推荐给 ")
        // The cursor goes to the end, so the mention is inserted after the existing text.
        content.setSelection(content.length())
        publish.findViewById<View>(R.id.btnTagMention).performClick()
        val sheet: Dialog = ShadowDialog.getLatestDialog()
        val contacts = sheet.findViewById<RecyclerView>(R.id.rvMentionContacts)
        assertTrue(StandIn.idleUntil { contacts.childCount == 1 })
        contacts.getChildAt(0).performClick()
        // The mention is inserted as an [at=uid]name[/at] tag followed by a space.
        assertEquals("推荐给 [at=1002]会员读者[/at] ", content.text.toString())
        val chip = content.text.getSpans(0, content.length(), MentionChipSpan::class.java).single()
        // The chip span covers the tag exactly, not the trailing space.
        assertEquals("[at=1002]会员读者[/at]", content.text.substring(content.text.getSpanStart(chip), content.text.getSpanEnd(chip)))
        assertFalse(sheet.isShowing)
    }

    @Test
    fun theCircleSearchKeepsOnlyMatchingPosts() {
        StandIn.logIn("reader", 1001)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<CustomBottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.menu_quanzi
        val pages = main.findViewById<ViewPager2>(R.id.quanziViewPager)
        // ViewPager2 keeps its pages in an inner RecyclerView; the current page's list is null
        // until that position is bound.
        fun page() = ((pages.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pages.currentItem)?.itemView
            ?.findViewById<RecyclerView>(R.id.quanziPageRecyclerView))
        assertTrue(StandIn.idleUntil { page()?.let { "新人报到" in StandIn.texts(it) } == true })
        // "日常" is in the body of the older post only.
        main.findViewById<EditText>(R.id.quanziSearchEditText).setText("日常")
        // Only the older post must remain once the search is submitted.
        main.findViewById<View>(R.id.quanziSearchSubmit).performClick()
        assertTrue(StandIn.idleUntil { page()?.let { "今天读什么" in StandIn.texts(it) && "新人报到" !in StandIn.texts(it) } == true })
    }

    @Test
    fun aReviewReplyIsLikedOncePerUser() {
        // vipreader replies to review 11 with the text in the query string; its postid is used for
        // the like check below.
        val postId = call("vipreader", "book_review/reply?topicId=11&posttext=第二卷快出吧")
            .getAsJsonObject("data")["postid"].asLong
        StandIn.logIn("reader", 1001)
        val screen = Robolectric.buildActivity(
            BookReviewDetailActivity::class.java,
            Intent(app, BookReviewDetailActivity::class.java).putExtra("articleId", 1).putExtra("topicId", 11L),
        ).setup().get()
        val thread = screen.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(shown(thread, "第二卷快出吧"))
        fun row() = (0 until thread.childCount).map { thread.getChildAt(it) }.first { "第二卷快出吧" in StandIn.texts(it) }
        row().findViewById<View>(R.id.containerLike).performClick()
        // A second tap must neither undo the like nor send again.
        row().findViewById<View>(R.id.containerLike).performClick()
        assertTrue(StandIn.idleUntil { row().findViewById<TextView>(R.id.tvLikeNum).text == "1" })
        // Exactly one like request reached the server for the two taps.
        assertEquals(1, StandIn.server.requestLog().count { it.contains("book_review/reply_like") })
        // A like from a third account brings the count to 2, so reader's like was stored once.
        assertEquals(2, call("moderator", "book_review/reply_like?postId=$postId&type=1").getAsJsonObject("data")["likeNum"].asInt)
    }

    /**
     * ChatSocketManager keeps the "user" prefs of the first test's Application (one per test under
     * Robolectric, one per process in the app): reader's token goes there too. The local message
     * store outlives a test as well while the stand-in's message ids start again.
     */
    private fun chatLogIn() {
        StandIn.logIn("reader", 1001)
        // Clearing may finish later, so the reader–vipreader conversation must read as empty
        // before the test goes on.
        PrivateMessageLocalStore.getInstance(app).run { clearOwner(1001); assertTrue(StandIn.idleUntil { getMessages(1001, 1002).isEmpty() }) }
        (ChatSocketManager::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(null) as SharedPreferences?)
            ?.edit()?.putString("token", StandIn.server.tokenFor("reader"))?.putInt("uid", 1001)?.commit()
    }

    /**
     * Opens the conversation with uid 1002 under the given display name.
     */
    private fun chatWithVip(): ChatConversationActivity = Robolectric.buildActivity(
        ChatConversationActivity::class.java, ChatConversationActivity.createIntent(app, 1002L, "会员读者"),
    ).setup().get()

    private fun vipSocket(onText: (String) -> Unit = {}): WebSocket {
        val opened = CountDownLatch(1)
        val socket = http.newWebSocket(
            Request.Builder().url(StandIn.server.chatUrl()).header("Authorization", StandIn.server.tokenFor("vipreader")).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
                // Runs on OkHttp's thread, so callers that collect frames must guard them.
                override fun onMessage(webSocket: WebSocket, text: String) = onText(text)
            })
        // Fails if the socket does not open within five seconds.
        assertTrue(opened.await(5, TimeUnit.SECONDS))
        return socket
    }

    @Test
    fun aQuotedMessageIsSentWithItsQuote() {
        chatLogIn()
        val socket = vipSocket()
        socket.send("""{"type":"send","clientMessageId":"q1","toid":1001,"content":"周末一起读书吗"}""")
        assertTrue(StandIn.idleUntil { call("reader", "message/unread_count")["data"].asInt == 1 })
        socket.close(1000, null)
        val chat = chatWithVip()
        val list = chat.findViewById<RecyclerView>(R.id.messageRecycler)
        assertTrue(shown(list, "周末一起读书吗"))
        // Long-pressing the bubble opens the message popup that holds the quote action.
        list.getChildAt(0).findViewById<View>(R.id.bubbleContainer).performLongClick()
        shadowOf(app).latestPopupWindow!!.contentView.findViewById<View>(R.id.btnQuote).performClick()
        assertEquals(View.VISIBLE, chat.findViewById<View>(R.id.quotePreviewLayout).visibility)
        val input = chat.findViewById<EditText>(R.id.inputMessage)
        input.setText("好呀")
        // Each round advances the looper a second and taps send; a tap that does not send leaves
        // the text, and the next round tries again until the input clears.
        assertTrue(StandIn.idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            chat.findViewById<View>(R.id.btnSend).performClick()
            input.text.isEmpty()
        })
        // Two messages: the one received and the reply.
        assertTrue(StandIn.idleUntil { call("vipreader", "message/history?peerId=1001").getAsJsonObject("data").getAsJsonArray("list").size() == 2 })
        val sent = call("vipreader", "message/history?peerId=1001").getAsJsonObject("data").getAsJsonArray("list").last().asJsonObject
        assertEquals("好呀", sent["content"].asString)
        // The quoted text travels with the reply as quoteContent.
        assertEquals("周末一起读书吗", sent["quoteContent"].asString)
        assertTrue(shown(list, "好呀"))
        // The quote preview closes once the reply is sent.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.quotePreviewLayout).visibility)
    }

    @Test
    fun unblockingThePeerLetsItsMessagesThroughAgain() {
        chatLogIn()
        // The block is set on the server before the chat screen opens, so the screen starts in the
        // blocked state.
        call("reader", "message/block?peerId=1002")
        val chat = chatWithVip()
        val list = chat.findViewById<RecyclerView>(R.id.messageRecycler)
        val block = chat.findViewById<TextView>(R.id.tvChatBlock)
        assertTrue(StandIn.idleUntil { block.text == "取消拉黑" })
        val frames = mutableListOf<String>()
        val socket = vipSocket { synchronized(frames) { frames += it } }
        socket.send("""{"type":"send","clientMessageId":"u1","toid":1001,"content":"被拉黑时发的"}""")
        // Waiting for a frame that names u1 shows the server handled the blocked message before
        // unblocking starts.
        assertTrue(StandIn.idleUntil { synchronized(frames) { frames.any { "u1" in it } } })

        block.performClick()
        // Unblocking goes through the settings confirm dialog.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnSettingConfirmConfirm).performClick()
        assertTrue(StandIn.idleUntil { block.text == "拉黑" })
        socket.send("""{"type":"send","clientMessageId":"u2","toid":1001,"content":"解除后发的"}""")
        // After unblocking, new messages reach the list.
        assertTrue(StandIn.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); "解除后发的" in StandIn.texts(list) })
        // The message sent while blocked never appears, even after the unblock.
        assertFalse("被拉黑时发的" in StandIn.texts(list))
        socket.close(1000, null)
    }
}
