/*
 * Checks that AutoSignInManager sends only one sign-in request per user per day. The first call
 * records the day under checked_day_1001 in the auto_sign_in preferences. A second call on the
 * same day then sends nothing more.
 */
package com.melvidex.bilinovel

import com.melvidex.bilinovel.utlis.AutoSignInManager
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AutoSignInTest {
    companion object {
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    /**
     * Counts logged server requests whose path contains task/sign_in.
     */
    private fun signIns() = StandIn.server.requestLog().count { "task/sign_in" in it }

    @Test
    fun signsInOnceADay() {
        StandIn.server.reset()
        StandIn.logIn("reader", 1001)
        val app = RuntimeEnvironment.getApplication()
        val before = signIns()
        AutoSignInManager.signInIfNeeded(app, MainScope())
        val day = app.getSharedPreferences("auto_sign_in", 0)
        assertTrue(StandIn.idleUntil { day.getString("checked_day_1001", null) != null })
        AutoSignInManager.signInIfNeeded(app, MainScope())
        // Gives any second sign-in request time to arrive. The result is ignored because the
        // condition is expected to stay false.
        StandIn.idleUntil { signIns() - before > 1 }
        assertEquals(1, signIns() - before)
    }
}
