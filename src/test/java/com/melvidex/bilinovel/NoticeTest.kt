/*
 * Checks the message badge on the Me tab. When MainActivity opens on that tab, the badge shows the
 * seeded unread count. A notice that the server pushes to user 1001 then raises the count by one.
 * A second test adds the same notification to the cache twice through NotificationSocketManager
 * and expects MessageCenterCacheStore's unread count to rise by one only.
 */
package com.melvidex.bilinovel

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.melvidex.bilinovel.message.MessageCenterCacheStore
import com.melvidex.bilinovel.notification.AppNotification
import com.melvidex.bilinovel.notification.NotificationSocketManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The notice socket keeps the Me tab's message badge live. */
@RunWith(RobolectricTestRunner::class)
class NoticeTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    /** Texts of the shown menu badges under [view]. */
    private fun badges(view: View): List<String> = when {
        // Only badges that are shown count, so a hidden badge does not appear in the list at all.
        view.id == R.id.menuBadge && view.isShown -> listOf((view as TextView).text.toString())
        // Walks every child recursively, so badges nested at any depth are collected.
        view is ViewGroup -> (0 until view.childCount).flatMap { badges(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aNoticeMadeByTheServerRaisesTheMeTabBadge() {
        StandIn.server.reset()
        StandIn.logIn("reader", 1001)
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java, MainActivity.createHomeIntent(app, R.id.menu_user))
            .setup().get()
        val root = activity.window.decorView
        // The seed holds one unread notice for reader; the socket says so when it opens.
        assertTrue(StandIn.idleUntil { badges(root) == listOf("1") })

        // The server pushes a circle reply notice to uid 1001. Its ncontent is itself a JSON
        // string.
        StandIn.server.pushNotification(1001, JsonObject().apply {
            addProperty("ntype", "circle")
            addProperty("nstype", "reply")
            addProperty("funame", "会员读者")
            addProperty("ncontent", """{"action":"open_circle_post","topicId":21,"text":"回复了你的帖子"}""")
        })
        // The badge moves from 1 to 2 without a reload, so the update has to arrive through the
        // open notice socket.
        assertTrue(StandIn.idleUntil { badges(root) == listOf("2") })
    }

    @Test
    fun aNoticeThatArrivesAgainCountsAsOneUnread() {
        // The server is not reset here, so the count is read first and only the change is
        // asserted.
        StandIn.logIn("reader", 1001)
        val app = RuntimeEnvironment.getApplication()
        val store = MessageCenterCacheStore.getInstance(app)
        val before = store.getNotificationUnread(1001)
        val n = Gson().fromJson("""{"notifyid":9001,"isread":0}""", AppNotification::class.java)
        NotificationSocketManager.prependNotificationCache(app, n)
        // The same notifyid 9001 is added twice. The unread count goes from before to before+1,
        // not before+2.
        NotificationSocketManager.prependNotificationCache(app, n)
        assertEquals(before + 1, store.getNotificationUnread(1001))
    }
}
