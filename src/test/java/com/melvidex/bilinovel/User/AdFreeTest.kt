package com.melvidex.bilinovel.User

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.StandIn
import com.melvidex.bilinovel.ads.AdsGate
import com.melvidex.bilinovel.ads.MobileAdsAvailability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The ad-free screen: a watched rewarded ad counts only once the stand-in has verified its session. */
@RunWith(RobolectricTestRunner::class)
class AdFreeTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    @Before
    fun logIn() {
        StandIn.server.reset()
        StandIn.logIn("reader", 1001)
        assertTrue(StandIn.idleUntil { MobileAdsAvailability.isInitialized() })
    }

    /** Runs the main looper with its clock moving (the screen polls once a second), at most ~40 s of it. */
    private fun waitFor(done: () -> Boolean): Boolean {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    private fun watchAd(): AdFreeActivity {
        val activity = Robolectric.buildActivity(AdFreeActivity::class.java).setup().get()
        assertTrue(AdsGate.adsEnabled(activity))
        activity.findViewById<View>(R.id.watchRewardButton).performClick()
        return activity
    }

    @Test
    fun aWatchedAdGivesTheStandInEntitlementAndTurnsAdsOff() {
        val activity = watchAd()
        val feedback = activity.findViewById<TextView>(R.id.adFreeFeedback)
        assertTrue(feedback.text.toString(), waitFor { feedback.text.toString() == "免广告时间已到账" })
        val countdown = activity.findViewById<TextView>(R.id.adFreeCountdown).text.toString()
        assertTrue(countdown, countdown.matches(Regex("00:(29:[0-5]\\d|30:00)")))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.adFreeExpires).visibility)
        assertFalse(AdsGate.adsEnabled(activity))
    }

    @Test
    fun anAdWhoseSessionTheStandInNeverVerifiedGrantsNothing() {
        // Without the base URL the stand-in ad network sends no verification for this session.
        val base = System.clearProperty("bilinovel.baseUrl")
        try {
            val activity = watchAd()
            val feedback = activity.findViewById<TextView>(R.id.adFreeFeedback)
            assertTrue(feedback.text.toString(), waitFor { feedback.text.toString() == "奖励确认中，请稍后刷新" })
            assertEquals("00:00:00", activity.findViewById<TextView>(R.id.adFreeCountdown).text.toString())
            assertTrue(AdsGate.adsEnabled(activity))
        } finally {
            System.setProperty("bilinovel.baseUrl", base)
        }
        // Nor does a verification carrying custom data the stand-in never issued.
        assertFalse(StandIn.server.verifyReward("rs_forged"))
    }
}
