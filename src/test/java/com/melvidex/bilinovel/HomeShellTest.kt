package com.melvidex.bilinovel

import android.content.Context
import com.melvidex.bilinovel.utlis.VersionUpdateDialog
import com.melvidex.bilinovel.view.CustomBottomNavigationView
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog

/** The home shell's gates: tabs that need a login, and the required update that can't be dismissed. */
@RunWith(RobolectricTestRunner::class)
class HomeShellTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            StandIn.server
        }
    }

    /**
     * Resets the server after every test, so the required-update settings do not leak into later
     * tests.
     */
    @After
    fun resetServer() = StandIn.server.reset()

    @Test
    fun circleTabWithoutATokenAsksForLoginInsteadOfOpening() {
        // Clearing the whole "user" preference file removes any token that an earlier test stored.
        RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit().clear().commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val navigation = activity.findViewById<CustomBottomNavigationView>(R.id.bottomNavigationView)

        navigation.selectedItemId = R.id.menu_quanzi

        // The selection falls back to the bookstore tab instead of staying on the circle tab.
        assertEquals(R.id.menu_bookstore, navigation.selectedItemId)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun aRequiredUpdateShowsADialogThatCannotBeDismissed() {
        StandIn.server.setLatestVersion("9.0.0", 900, "必须更新")
        // Both a higher latest version and the required flag are set before MainActivity starts,
        // because the check runs on launch.
        StandIn.server.setUpdateRequired(true)
        Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertTrue(StandIn.idleUntil { VersionUpdateDialog.isRequiredUpdateShowing() })
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog must still be showing after back is pressed.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside)
    }
}
