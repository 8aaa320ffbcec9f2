package com.melvidex.bilinovel

import androidx.startup.InitializationProvider
import com.melvidex.bilinovel.ads.AdsGate
import com.melvidex.bilinovel.ads.MobileAdsAvailability
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * With ads on, the app-open ad shows once when the app starts. Alone in its class: the ad manager and
 * the process lifecycle bind to the first Application of the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class AppOpenAdTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    @Test
    fun theAppOpenAdShowsOnceAtStart() {
        // Android creates the manifest's startup provider (the process lifecycle) at process start; Robolectric does not.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.melvidex.bilinovel.androidx-startup")
        assertTrue(AdsGate.adsEnabled(RuntimeEnvironment.getApplication()))
        assertTrue(StandIn.idleUntil { MobileAdsAvailability.isInitialized() })

        Robolectric.buildActivity(MainActivity::class.java).setup()
        val logs = { ShadowLog.getLogsForTag("AppOpenAdManager").map { it.msg } }
        assertTrue(logs().toString(), StandIn.idleUntil { "app-open ad dismissed" in logs() })
        assertEquals(logs().toString(), 1, logs().count { it == "showing app-open ad" })
    }
}
