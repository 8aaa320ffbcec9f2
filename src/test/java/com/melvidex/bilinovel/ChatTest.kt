package com.melvidex.bilinovel

import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melvidex.bilinovel.User.ChatConversationActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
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
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Private chat between reader (A, 1001, the app) and vipreader (B, 1002, plain HTTP and a socket
 * of its own).
 */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
        private val http = OkHttpClient()
    }

    /** A call to the stand-in as the owner of [token], outside the app; returns the whole reply. */
    private fun call(token: String, path: String): JsonObject {
        val request = Request.Builder().url(StandIn.server.baseUrl() + "client/bilinovel/" + path)
            .header("Authorization", token).post(ByteArray(0).toRequestBody()).build()
        return http.newCall(request).execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    private fun historyTexts(token: String, peer: Int) =
        call(token, "message/history?peerId=$peer").getAsJsonObject("data").getAsJsonArray("list")
            .map { it.asJsonObject["content"].asString }

    /** The latest toast's text, whether ToastUtils drew its own view or fell back to a plain toast. */
    private fun toastTexts() =
        listOfNotNull(ShadowToast.getTextOfLatestToast()) + ShadowToast.getLatestToast()?.view?.let { StandIn.texts(it) }.orEmpty()

    /** B's own chat socket, once open. */
    private fun socketOf(token: String): WebSocket {
        val opened = CountDownLatch(1)
        val socket = http.newWebSocket(
            Request.Builder().url(StandIn.server.chatUrl()).header("Authorization", token).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
            })
        assertTrue(opened.await(5, TimeUnit.SECONDS))
        return socket
    }

    /** Types [text] and presses send until the composer takes it (the socket may still be opening). */
    private fun send(activity: ChatConversationActivity, text: String) {
        val input = activity.findViewById<EditText>(R.id.inputMessage)
        input.setText(text)
        assertTrue(StandIn.idleUntil {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            activity.findViewById<View>(R.id.btnSend).performClick()
            input.text.isEmpty()
        })
    }

    @Test
    fun conversationLoadsHistorySendsReceivesLiveAndIsRefusedOnceBlocked() {
        StandIn.server.reset()
        StandIn.logIn("reader", 1001)
        val tokenA = StandIn.server.tokenFor("reader")
        val tokenB = StandIn.server.tokenFor("vipreader")
        val socketB = socketOf(tokenB)
        socketB.send("""{"type":"send","clientMessageId":"b1","toid":1001,"content":"在线吗"}""")
        assertTrue(StandIn.idleUntil { call(tokenA, "message/unread_count")["data"].asInt == 1 })

        // Opening the conversation shows the history and marks it read.
        val activity = Robolectric.buildActivity(
            ChatConversationActivity::class.java,
            ChatConversationActivity.createIntent(RuntimeEnvironment.getApplication(), 1002L, "会员读者")
        ).setup().get()
        val list = activity.findViewById<View>(R.id.messageRecycler)
        assertTrue(StandIn.idleUntil { "在线吗" in StandIn.texts(list) })
        assertTrue(StandIn.idleUntil { call(tokenA, "message/unread_count")["data"].asInt == 0 })

        send(activity, "你好，B")
        assertTrue(StandIn.idleUntil { "你好，B" in StandIn.texts(list) })
        assertEquals(listOf("在线吗", "你好，B"), historyTexts(tokenB, 1001))
        assertEquals(1, call(tokenB, "message/unread_count")["data"].asInt)

        // B writes over its socket; the open conversation shows it without a reload.
        socketB.send("""{"type":"send","clientMessageId":"b2","toid":1001,"content":"收到，A"}""")
        assertTrue(StandIn.idleUntil { "收到，A" in StandIn.texts(list) })
        socketB.close(1000, null)

        assertEquals(200, call(tokenB, "message/block?peerId=1001")["code"].asInt)
        send(activity, "还在吗")
        assertTrue(StandIn.idleUntil { "对方已将你拉黑，无法发送私信" in toastTexts() })
        assertFalse("还在吗" in StandIn.texts(list))
        assertEquals(listOf("在线吗", "你好，B", "收到，A"), historyTexts(tokenB, 1001))
    }
}
