package com.melvidex.bilinovel

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The stand-in's startup and login announcements show on the first start and not again. */
@RunWith(RobolectricTestRunner::class)
class StartupAnnouncementTest {
    companion object {
        /**
         * Reading StandIn.server here also starts it before any Application reads
         * bilinovel.baseUrl.
         */
        @BeforeClass @JvmStatic
        fun startServer() {
            // The app is up to date, so the version check hands over to the announcement.
            StandIn.server.setLatestVersion("1.77.8", 64, "")
        }
    }

    /**
     * ShadowDialog's list keeps every dialog shown earlier in the test, so this count grows across
     * both launches.
     */
    private fun announcementsShown(): Int = ShadowDialog.getShownDialogs().count { dialog ->
        StandIn.texts(dialog.window!!.decorView).any { it.contains("欢迎使用本地测试服务器") }
    }

    @Test
    fun theAnnouncementAppearsOnce() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        StandIn.idleUntil { announcementsShown() > 0 }
        assertEquals(1, announcementsShown())

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // This waits the full ~5 s for a second announcement that should not come; idleUntil
        // returning false is expected, and only the assert decides.
        StandIn.idleUntil { announcementsShown() > 1 }
        assertEquals(1, announcementsShown())
    }

    @Test
    fun theLoginNoticeAppearsUntilConfirmed() {
        // Matches by title text anywhere in the dialog's view tree.
        fun notices() = ShadowDialog.getShownDialogs().filter { "登录须知" in StandIn.texts(it.window!!.decorView) }
        Robolectric.buildActivity(LoginActivity::class.java).setup()
        StandIn.idleUntil { notices().isNotEmpty() }
        assertEquals(listOf("测试账号见 stubs/server/seed.json。"), notices().map { it.findViewById<TextView>(R.id.loginAnnouncementBody).text.toString() })
        // single() also checks that exactly one notice was shown before it is confirmed.
        notices().single().findViewById<View>(R.id.btnLoginPasswordNoticeConfirm).performClick()

        Robolectric.buildActivity(LoginActivity::class.java).setup()
        StandIn.idleUntil { notices().size > 1 }
        assertEquals(1, notices().size)
    }
}
