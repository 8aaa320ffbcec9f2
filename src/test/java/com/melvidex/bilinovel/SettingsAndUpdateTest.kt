/*
 * Drives the system settings screen and the screens it opens: theme and refresh-rate choices, the
 * Chinese-mode switch with its restart, the privacy page, log upload, the submission guide link,
 * changing the bound email, and downloading an optional update. Before each test the server is
 * reset and the login state is cleared. Every screen opened through open is recorded and destroyed
 * after the test, newest first. The helpers find and click views by their visible text, and the
 * update test does the download manager's part by hand: it fetches the requested file and marks it
 * successful.
 */
package com.melvidex.bilinovel

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.melvidex.bilinovel.User.Entity.UserEntity
import com.melvidex.bilinovel.User.HelpCenterActivity
import com.melvidex.bilinovel.User.PrivacyPolicyActivity
import com.melvidex.bilinovel.User.ProfileEditActivity
import com.melvidex.bilinovel.User.SystemSettingActivity
import com.melvidex.bilinovel.User.UserMenuPageActivity
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.utlis.ChineseConverter
import com.melvidex.bilinovel.utlis.ChineseMode
import com.melvidex.bilinovel.utlis.HighRefreshRateHelper
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.VersionUpdateDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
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
import java.net.URL
import java.security.Permission
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/** System settings, the privacy page, log upload, the submission guide, the email change and the update download. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndUpdateTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            // Reads StandIn.server once before the class's tests, so its first-access setup is
            // done for all of them.
            StandIn.server
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        StandIn.server.reset()
        StandIn.tokenFromThisTest()
        // Clears any saved login, so each test starts logged out unless it calls StandIn.logIn.
        TokenUtils.clearLoginState(app)
    }

    /**
     * Controllers in the order they were opened. closeScreens walks them in reverse, and
     * runCatching keeps one failed destroy from skipping the rest.
     */
    private val opened = ArrayList<ActivityController<*>>()

    /** Destroys this test's screens, so a later theme switch recreates none of them. */
    @After
    fun closeScreens() = opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { opened += it }.setup().get()

    /** Opened as the Me tab opens it: a plain intent. */
    private fun settings() = open(SystemSettingActivity::class.java)

    /**
     * Depth-first search for the first TextView whose text equals text exactly, or null when there
     * is none.
     */
    private fun find(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    /** Clicks the nearest clickable view around the text [text]. */
    private fun click(root: View, text: String) {
        var view: View? = find(root, text)
        // Climbs from the matched view to the first ancestor with a click listener. The !! throws
        // if the text is missing or no view on the path is clickable.
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }

    @Test
    fun theChosenThemeIsStoredAndApplied() {
        val screen = settings()
        // Under Robolectric a screen whose night mode differs from the device's is recreated over and
        // over; with a dark device none needs recreating.
        RuntimeEnvironment.setQualifiers("+night")
        screen.findViewById<RadioButton>(R.id.rbDark).performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("dark", app.getSharedPreferences("settings", 0).getString("theme_mode", null))
        assertEquals("阅读器将使用深色默认背景和浅色文字", screen.findViewById<TextView>(R.id.tvThemeSummary).text.toString())

        // Pages opened afterwards draw themselves dark.
        screen.findViewById<View>(R.id.rowPrivacyPolicy).performClick()
        // Builds the policy screen from the intent that settings started, as the system would.
        val policy = open(PrivacyPolicyActivity::class.java, shadowOf(screen).nextStartedActivity)
        assertTrue("class=\"night\"" in shadowOf(policy.findViewById<WebView>(R.id.privacyWebView)).lastLoadDataWithBaseURL.data)

        screen.findViewById<RadioButton>(R.id.rbSystem).performClick()
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        // A new settings screen must read the stored choice back and check the system option.
        assertTrue(settings().findViewById<RadioButton>(R.id.rbSystem).isChecked)
    }

    @Test
    fun theRefreshRateModeReachesTheWindow() {
        // The helper installs once per process; each Robolectric test has a new Application.
        HighRefreshRateHelper::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
        HighRefreshRateHelper.install(app)
        val screen = settings()
        screen.findViewById<RadioButton>(R.id.rbRefreshSystem).performClick()
        // A preferred refresh rate of 0 asks the window for no particular rate.
        assertEquals(0f, screen.window.attributes.preferredRefreshRate)
        assertEquals("不主动指定刷新率，由系统自行分配", screen.findViewById<TextView>(R.id.tvRefreshRateSummary).text.toString())

        screen.findViewById<RadioButton>(R.id.rbHighRefresh).performClick()
        // Robolectric's display lists no mode up to 120 Hz, so only the 120 Hz hint is given.
        assertEquals(120f, screen.window.attributes.preferredRefreshRate)
        assertTrue(settings().findViewById<RadioButton>(R.id.rbHighRefresh).isChecked)
    }

    /** Stops System.exit (the restart after a conversion switch) from ending the test JVM. */
    private class NoExit : SecurityManager() {
        override fun checkPermission(perm: Permission) {}
        override fun checkPermission(perm: Permission, context: Any?) {}
        override fun checkExit(status: Int) = throw SecurityException("exit $status")
    }

    @Test
    fun switchingToTraditionalIsStoredAndTheRestartedAppShowsTraditional() {
        val screen = settings()
        screen.findViewById<RadioButton>(R.id.rbTraditional).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue("切换为繁体" in StandIn.texts(dialog.window!!.decorView))
        System.setSecurityManager(NoExit())
        try {
            dialog.findViewById<View>(R.id.btnSettingConfirmConfirm).performClick()
        } catch (expected: SecurityException) {
            // the app restarts itself here
        } finally {
            System.setSecurityManager(null)
        }
        // The switch stores "t" under ChineseConverter's key before the restart.
        assertEquals("t", app.getSharedPreferences("settings", 0).getString(ChineseConverter.KEY_CHINESE_CONVERT_MODE, null))

        val again = settings()
        assertTrue(again.findViewById<RadioButton>(R.id.rbTraditional).isChecked)
        // The screen's title must come out in traditional characters once the screen has settled.
        assertTrue(StandIn.idleUntil { "系統設置" in StandIn.texts(again.window.decorView) })
        // Restores simplified, so later tests are not run in traditional mode.
        ChineseConverter.setMode(app, ChineseMode.SIMPLIFIED)
    }

    @Test
    fun thePrivacyPolicyShowsItsAsset() {
        assertTrue(app.assets.list("")!!.contains("privacy_policy.html"))
        val screen = settings()
        screen.findViewById<View>(R.id.rowPrivacyPolicy).performClick()
        val policy = open(PrivacyPolicyActivity::class.java, shadowOf(screen).nextStartedActivity)
        val page = shadowOf(policy.findViewById<WebView>(R.id.privacyWebView)).lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/", page.baseUrl)
        // The html tag must carry a zh language and the light class, since no dark theme was
        // chosen in this test.
        assertTrue(Regex("<html lang=\"zh[^\"]*\" class=\"light\">") in page.data)
        assertTrue("<title>隐私政策" in page.data)
    }

    @Test
    fun operationLogsAreUploadedForTheLoggedInUser() {
        StandIn.logIn("reader", 1001)
        settings().findViewById<View>(R.id.rowUploadOperationLog).performClick()
        var manual: com.google.gson.JsonObject? = null
        assertTrue(StandIn.idleUntil {
            // Keeps the first logged event named manual_upload_operation_log; the wait ends once
            // one exists.
            manual = StandIn.server.state().appLogs().firstOrNull { it.get("eventName").asString == "manual_upload_operation_log" }
            manual != null
        })
        // The uploaded event must carry the logged-in user's uid and the manual reason.
        assertEquals(1001, manual!!.get("_uid").asInt)
        assertEquals("manual", manual!!.get("_reason").asString)
    }

    @Test
    fun theSubmissionGuideOpensItsPage() {
        val help = open(HelpCenterActivity::class.java)
        click(help.window.decorView, "投稿指南")
        val page = shadowOf(help).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        // The guide row must open a VIEW intent for the guide's page address.
        assertEquals("https://guide.example/submission-guide.html", page.dataString)
    }

    @Test
    fun theBoundEmailIsChangedWithTheCodeMailedToTheNewAddress() {
        StandIn.logIn("reader", 1001)
        val page = open(UserMenuPageActivity::class.java, UserMenuPageActivity.createIntent(app, "profile"))
        assertTrue(StandIn.idleUntil { find(page.window.decorView, "编辑资料") != null })
        click(page.window.decorView, "编辑资料")
        val edit = open(ProfileEditActivity::class.java, shadowOf(page).nextStartedActivity)
        val root = edit.window.decorView
        assertTrue(StandIn.idleUntil { find(root, "可修改邮箱，或验证当前地址") != null })

        // Finds the email field by the address it already shows.
        val address = find(root, "reader@example.test") as EditText
        address.setText("moved@example.test")
        click(root, "发验证邮件")
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // The password dialog holds exactly one EditText; single() fails otherwise.
        edits(ask.window!!.decorView).single().setText("reader-pass-1")
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(StandIn.idleUntil { find(root, "验证码已发送至moved@example.test，10分钟内有效") != null })

        // The code field is found by its hint, and the code is the one the server last mailed to
        // the new address.
        edits(root).first { it.hint.toString() == "输入6位验证码" }.setText(StandIn.server.lastMailedCode("moved@example.test"))
        click(root, "确认验证码")
        assertTrue(StandIn.idleUntil { find(root, "邮箱验证成功") != null })
        val user = CompletableFuture<UserEntity>()
        // Asks for user info on the Unconfined dispatcher. The future is completed or failed from
        // the callbacks, and get waits at most 10 seconds.
        NetworkRequestUtil(CoroutineScope(Dispatchers.Unconfined), app)
            .getUserInfo(true, { user.complete(it) }, { user.completeExceptionally(it) })
        assertEquals("moved@example.test", user.get(10, TimeUnit.SECONDS).email)
    }

    /**
     * Depth-first collection of every EditText under view, in layout order.
     */
    private fun edits(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { edits(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun theOptionalUpdateDownloadsTheStandInPackageAndOpensTheInstaller() {
        // Grants permission to request package installs, so the update can go on to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // A version no earlier check in this JVM has prompted for.
        StandIn.server.setLatestVersion("1.79.0", 66, "阅读器翻页更顺滑。")
        val home = open(MainActivity::class.java)
        assertTrue(StandIn.idleUntil { VersionUpdateDialog.isUpdateShowing() })
        // Several dialogs may have been shown; the last AlertDialog still showing is taken as the
        // update prompt.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing }
        assertTrue("发现新版 1.79.0，可稍后更新。" in StandIn.texts(dialog.window!!.decorView).joinToString("\n"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The system downloader's part: fetch what the request names into its destination.
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertTrue(StandIn.idleUntil { downloads.requestCount == 1 })
        // Takes the first of request ids 0 to 2 that exists; firstNotNullOf throws if none does.
        val request = (0L..2L).firstNotNullOf { downloads.getRequest(it) }
        val shadowRequest = shadowOf(request)
        assertEquals(StandIn.server.baseUrl() + "stub/download/bilinovel-1.78.0.apk", shadowRequest.uri.toString())
        val served = URL(shadowRequest.uri.toString()).readBytes()
        // Writes the served bytes to the request's destination, creating parent folders, and then
        // reports success as the system downloader would.
        File(shadowRequest.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(served)
        shadowRequest.status = DownloadManager.STATUS_SUCCESSFUL

        var install: Intent? = null
        assertTrue(StandIn.idleUntil {
            // Keeps the first started intent with the APK mime type. The ?: keeps an intent found
            // earlier when later polls return null or some other intent.
            install = shadowOf(home).nextStartedActivity?.takeIf { it.type == "application/vnd.android.package-archive" } ?: install
            install != null
        })
        assertEquals("content://com.melvidex.bilinovel.fileprovider/update_downloads/BiliNovel-update.apk", install!!.dataString)
        assertTrue(served.isNotEmpty())
        // The content URI must read back exactly the bytes the server sent.
        assertEquals(String(served), app.contentResolver.openInputStream(install!!.data!!)!!.bufferedReader().readText())
    }
}
