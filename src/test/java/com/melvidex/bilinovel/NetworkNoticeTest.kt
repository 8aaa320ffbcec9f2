package com.melvidex.bilinovel

import android.os.Looper
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket
import java.time.Duration

/** With the server unreachable, a cold launch on the home screen shows the network notice. */
@RunWith(RobolectricTestRunner::class)
class NetworkNoticeTest {
    companion object {
        @BeforeClass @JvmStatic
        fun pointAtAClosedPort() {
            val port = ServerSocket(0).use { it.localPort }
            System.setProperty("bilinovel.baseUrl", "http://127.0.0.1:$port/phone/api/")
        }
    }

    @Test
    fun coldLaunchWithoutTheServerShowsTheNetworkNotice() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The notice waits 3 s of real time and the looper's clock must not run ahead of it.
        val shown = (1..20).any {
            Thread.sleep(400)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.networkNoticeBody) != null
        }
        assertTrue("the network notice should show", shown)
    }
}
