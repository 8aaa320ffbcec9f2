package com.melvidex.bilinovel

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.melvidex.bilinovel.User.AvatarCropActivity
import com.melvidex.bilinovel.User.AvatarGalleryAccess
import com.melvidex.bilinovel.User.AvatarGalleryActivity
import com.melvidex.bilinovel.User.FeedbackActivity
import com.melvidex.bilinovel.User.HelpCenterActivity
import com.melvidex.bilinovel.User.ProfileHonorTier
import com.melvidex.bilinovel.User.SystemSettingActivity
import com.melvidex.bilinovel.User.UpdateLogActivity
import com.melvidex.bilinovel.User.UserFragment
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.view.CustomBottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The Me tab of a logged-in reader: header, avatar change, feedback, help, update log and logging out. */
@RunWith(RobolectricTestRunner::class)
class MeTabTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            StandIn.server
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var home: ActivityController<MainActivity>
    private lateinit var me: View
    private lateinit var fragment: UserFragment

    @Before
    fun openMeTab() {
        StandIn.server.reset()
        StandIn.tokenFromThisTest()
        TokenUtils.clearLoginState(app)
        StandIn.logIn("reader", 1001)
        home = Robolectric.buildActivity(MainActivity::class.java).setup()
        home.get().findViewById<CustomBottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.menu_user
        fragment = home.get().supportFragmentManager.findFragmentById(R.id.homeUserPage) as UserFragment
        me = fragment.requireView()
        assertTrue(StandIn.idleUntil { me.findViewById<TextView>(R.id.userName).text.toString() == "阅读者" })
    }

    /** Clicks the Me-tab menu row titled [title] and returns the screen it starts. */
    private fun menu(title: String): Intent {
        val row: View = me.findViewById<ViewGroup>(R.id.menuContainer).let { box ->
            (0 until box.childCount).map { box.getChildAt(it) }.first { title in StandIn.texts(it) }
        }
        row.performClick()
        return shadowOf(home.get()).nextStartedActivity
    }

    @Test
    fun theHeaderShowsNameAndLevelAndAPickedPictureBecomesTheAvatar() {
        val level = me.findViewById<TextView>(R.id.level).text.toString()
        assertEquals(ProfileHonorTier.levelLabel(340, "见习读者"), level)

        shadowOf(app).grantPermissions(*AvatarGalleryAccess.requiredPermissions())
        val avatar = me.findViewById<ImageView>(R.id.userImage)
        avatar.performClick()
        val gallery = shadowOf(home.get()).nextStartedActivityForResult.intent
        assertEquals(AvatarGalleryActivity::class.java.name, gallery.component?.className)

        // The picked picture goes straight to the crop step: the step between (AvatarImagePreparation)
        // decodes with ImageDecoder from a file descriptor, which Robolectric's graphics can't do.
        val picked = File(app.cacheDir, "picked.jpg")
        val bitmap = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(40, 120, 200)) }
        picked.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        UserFragment::class.java.getDeclaredMethod("launchAvatarCrop", android.content.Context::class.java, Uri::class.java)
            .apply { isAccessible = true }.invoke(fragment, home.get(), Uri.fromFile(picked))

        assertTrue(StandIn.idleUntil { shadowOf(home.get()).peekNextStartedActivityForResult() != null })
        val cropRequest = shadowOf(home.get()).nextStartedActivityForResult.intent
        val crop = Robolectric.buildActivity(AvatarCropActivity::class.java, Intent(cropRequest)).setup().get()
        assertTrue(StandIn.idleUntil { crop.isFinishing })
        shadowOf(home.get()).receiveResult(cropRequest, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)

        val uploaded = StandIn.server.baseUrl() + "stub/img/avatar-1001-1.jpg?v=1"
        assertTrue(StandIn.idleUntil { avatar.getTag(R.id.ivAvatar) == uploaded })
    }

    @Test
    fun feedbackWithTextIsStoredAndAnEmptyOneIsRefused() {
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java, menu("问题反馈")).setup().get()
        feedback.findViewById<EditText>(R.id.etFeedbackTitle).setText("阅读器闪退")
        feedback.findViewById<View>(R.id.btnSubmitFeedback).performClick()
        assertEquals("请输入内容", feedback.findViewById<TextInputLayout>(R.id.contentLayout).error)

        feedback.findViewById<EditText>(R.id.etFeedbackContent).setText("打开第二章时闪退")
        feedback.findViewById<View>(R.id.btnSubmitFeedback).performClick()
        assertTrue(StandIn.idleUntil { feedback.isFinishing })
        val stored = StandIn.server.feedbackReports().single()
        assertEquals("打开第二章时闪退", stored.get("content").asString)
        assertEquals(1001, stored.get("uid").asInt)
    }

    @Test
    fun helpAndUpdateLogOpenWithContentAndLoggingOutShowsTheGuestHeader() {
        val help = Robolectric.buildActivity(HelpCenterActivity::class.java, menu("帮助中心")).setup().get()
        assertTrue("问题反馈" in StandIn.texts(help.window.decorView))

        val settings = Robolectric.buildActivity(SystemSettingActivity::class.java, menu("系统设置")).setup().get()
        settings.findViewById<View>(R.id.rowUpdateLog).performClick()
        val log = Robolectric.buildActivity(UpdateLogActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        assertTrue(StandIn.idleUntil { "书架同步改进。" in StandIn.texts(log.window.decorView) })

        val token = app.getSharedPreferences("user", 0).getString("token", null)
        settings.findViewById<View>(R.id.btnLogout).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnSettingConfirmConfirm).performClick()
        assertTrue(StandIn.idleUntil { settings.isFinishing })
        assertNull(app.getSharedPreferences("user", 0).getString("token", null))
        assertNull(StandIn.server.state().uidOfToken(token))

        home.pause().resume()
        assertTrue(StandIn.idleUntil { me.findViewById<TextView>(R.id.userName).text.toString() == "立即登录" })
    }
}
