/*
 * Checks that AppResources.string.app_name is the same resource id as R.string.app_name, and that
 * it resolves to the app name in a plain Application with no app startup code.
 */
package com.melvidex.bilinovel

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = android.app.Application::class)
class AppResourcesTest {
    @Test
    fun resourceIdsKeepTheValuesThatAppResourcesGives() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(AppResources.string.app_name, R.string.app_name)
        assertEquals("BiliNovel", context.getString(AppResources.string.app_name))
    }
}
