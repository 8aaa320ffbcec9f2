package com.melvidex.bilinovel

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melvidex.bilinovel.User.AccountSecurityActivity
import com.melvidex.bilinovel.User.EmailVerificationActivity
import com.melvidex.bilinovel.User.Entity.UserEntity
import com.melvidex.bilinovel.User.PasswordRecoveryActivity
import com.melvidex.bilinovel.User.ProfileEditActivity
import com.melvidex.bilinovel.User.UserMenuPageActivity
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.utlis.TokenUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Registration, password recovery and the profile edit, through their screens against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            StandIn.server
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        StandIn.server.reset()
        StandIn.tokenFromThisTest()
        TokenUtils.clearLoginState(app)
    }

    private fun text(activity: Activity, id: Int, value: String) = activity.findViewById<EditText>(id).setText(value)

    /** The app's toasts carry their text in a custom view. */
    private fun toast(): String? = ShadowToast.getLatestToast()?.view?.let { StandIn.texts(it).joinToString("") }

    private fun toastIs(message: String) = StandIn.idleUntil { toast() == message }
        .also { if (!it) println("latest toast: " + toast()) }

    private fun sliderDialog(after: AlertDialog?): AlertDialog {
        var found: AlertDialog? = null
        assertTrue(StandIn.idleUntil {
            found = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull {
                it !== after && it.isShowing && it.findViewById<SeekBar>(R.id.registration_slider_seek) != null
            }
            found != null
        })
        return found!!
    }

    /** Drags the piece to [x] the way a finger does (press, move, release over 200 ms) and submits. */
    private fun dragTo(dialog: AlertDialog, x: Int) {
        val seek = dialog.findViewById<SeekBar>(R.id.registration_slider_seek)!!
        val listener = shadowOf(seek).onSeekBarChangeListener
        val looper = shadowOf(Looper.getMainLooper())
        listener.onStartTrackingTouch(seek)
        looper.idleFor(Duration.ofMillis(100))
        seek.progress = x
        listener.onProgressChanged(seek, x, true)
        looper.idleFor(Duration.ofMillis(100))
        listener.onStopTrackingTouch(seek)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun logIn(account: String, password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        text(login, R.id.username, account)
        text(login, R.id.password, password)
        login.findViewById<View>(R.id.login_button).performClick()
        return login
    }

    @Test
    fun aNewUserRegistersWithTheSliderAndTheMailedCodeThenLogsIn() {
        val server = StandIn.server
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.register).performClick()
        assertTrue(StandIn.idleUntil { shadowOf(login).peekNextStartedActivityForResult() != null })
        val intent = shadowOf(login).nextStartedActivityForResult.intent
        assertEquals(RegisterActivity::class.java.name, intent.component?.className)

        val register = Robolectric.buildActivity(RegisterActivity::class.java, intent).setup().get()
        val email = "newreader@qq.com"
        text(register, R.id.reg_username, "newreader")
        text(register, R.id.reg_nickname, "新读者")
        text(register, R.id.reg_email, email)
        text(register, R.id.reg_password, "first-pass-1")
        text(register, R.id.reg_confirm_password, "first-pass-1")

        // A piece dropped away from the hole is refused and nothing is mailed.
        register.findViewById<View>(R.id.reg_send_email_code).performClick()
        val first = sliderDialog(null)
        val answer = server.sliderAnswer()
        dragTo(first, if (answer > 120) answer - 60 else answer + 60)
        assertTrue(toastIs("拼图位置不正确，请重试"))
        assertTrue(server.mailedCodes().isEmpty())

        // A fresh captcha solved at the hole sends the code.
        register.findViewById<View>(R.id.reg_send_email_code).performClick()
        dragTo(sliderDialog(first), server.sliderAnswer())
        assertTrue(toastIs("邮箱验证码已发送"))
        val code = server.lastMailedCode(email)

        text(register, R.id.reg_email_code, if (code == "123456") "654321" else "123456")
        register.findViewById<View>(R.id.reg_button).performClick()
        assertTrue(toastIs("验证码错误"))
        assertFalse(register.isFinishing)

        text(register, R.id.reg_email_code, code)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        register.findViewById<View>(R.id.reg_button).performClick()
        assertTrue(StandIn.idleUntil { register.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(register).resultCode)

        TokenUtils.clearLoginState(app)
        val again = logIn("newreader", "first-pass-1")
        assertTrue(StandIn.idleUntil { again.isFinishing })
        assertEquals("新读者", userInfo().name)
    }

    @Test
    fun aForgottenPasswordIsResetWithTheMailedCode() {
        val server = StandIn.server
        val email = "reader@example.test"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        text(login, R.id.username, email)
        login.findViewById<View>(R.id.forgot_password).performClick()
        val request = shadowOf(login).nextStartedActivityForResult.intent
        val recovery = Robolectric.buildActivity(PasswordRecoveryActivity::class.java, request).setup().get()
        val step = recovery.findViewById<TextView>(AppResources.id.passwordRecoveryStep)
        val feedback = recovery.findViewById<TextView>(AppResources.id.passwordRecoveryFeedback)
        assertEquals(email, recovery.findViewById<EditText>(AppResources.id.passwordRecoveryEmail).text.toString())

        recovery.findViewById<View>(AppResources.id.passwordRecoverySendCode).performClick()
        assertTrue(StandIn.idleUntil { step.text.startsWith("2/3") })
        val code = server.lastMailedCode(email)
        text(recovery, AppResources.id.passwordRecoveryCode, if (code == "123456") "654321" else "123456")
        recovery.findViewById<View>(AppResources.id.passwordRecoveryNext).performClick()
        assertTrue(StandIn.idleUntil { feedback.text.toString() == "验证码错误" })

        text(recovery, AppResources.id.passwordRecoveryCode, code)
        recovery.findViewById<View>(AppResources.id.passwordRecoveryNext).performClick()
        assertTrue(StandIn.idleUntil { step.text.startsWith("3/3") })
        text(recovery, AppResources.id.passwordRecoveryPassword, "fresh-pass-9")
        text(recovery, AppResources.id.passwordRecoveryConfirmation, "fresh-pass-9")
        recovery.findViewById<View>(AppResources.id.passwordRecoveryConfirm).performClick()
        assertTrue(StandIn.idleUntil { recovery.isFinishing })

        // Back on the login screen the address is filled in; the new password logs in.
        shadowOf(login).receiveResult(request, shadowOf(recovery).resultCode, shadowOf(recovery).resultIntent)
        assertEquals(email, login.findViewById<EditText>(R.id.username).text.toString())
        text(login, R.id.password, "fresh-pass-9")
        login.findViewById<View>(R.id.login_button).performClick()
        assertTrue(StandIn.idleUntil { login.isFinishing })

        val old = logIn(email, "reader-pass-1")
        assertTrue(StandIn.idleUntil { toast()?.startsWith("登录失败") == true })
        assertFalse(old.isFinishing)
    }

    @Test
    fun theProfilePageOpensTheAccountScreensAndAnEditIsReadBack() {
        StandIn.logIn("reader", 1001)
        val page = Robolectric.buildActivity(
            UserMenuPageActivity::class.java, UserMenuPageActivity.createIntent(app, "profile")
        ).setup().get()
        fun open(title: String): android.content.Intent {
            var row: View? = null
            assertTrue(StandIn.idleUntil { row = findText(page.window.decorView, title); row != null })
            (row!!.parent as View).performClick()
            return shadowOf(page).nextStartedActivity
        }
        assertEquals(EmailVerificationActivity::class.java.name, open("邮箱验证").component?.className)
        assertEquals(AccountSecurityActivity::class.java.name, open("账号安全").component?.className)
        val editIntent = open("编辑资料")

        val edit = Robolectric.buildActivity(ProfileEditActivity::class.java, editIntent).setup().get()
        assertEquals("阅读者", edit.findViewById<EditText>(AppResources.id.etProfileName).text.toString())
        // The email block reads the security status before a save is allowed.
        assertTrue(StandIn.idleUntil { "可修改邮箱，或验证当前地址" in StandIn.texts(edit.window.decorView) })
        text(edit, AppResources.id.etProfileName, "改过的昵称")
        text(edit, AppResources.id.etProfileSign, "换一句签名")
        edit.findViewById<View>(AppResources.id.btnSaveProfile).performClick()
        assertTrue(StandIn.idleUntil { edit.isFinishing })

        val user = userInfo()
        assertEquals("改过的昵称", user.name)
        assertEquals("换一句签名", user.sign)
    }

    @Test
    fun aVerifiedEmailLetsThePasswordBeChangedWithAMailedCode() {
        val server = StandIn.server
        val email = "reader@example.test"
        StandIn.logIn("reader", 1001)
        val verify = Robolectric.buildActivity(
            EmailVerificationActivity::class.java, EmailVerificationActivity.createIntent(app, email)
        ).setup().get()
        verify.findViewById<View>(R.id.btnSendVerificationCode).performClick()
        assertTrue(toastIs("邮箱验证码已发送"))
        text(verify, R.id.etEmailVerificationCode, server.lastMailedCode(email))
        verify.findViewById<View>(R.id.btnConfirmEmailVerification).performClick()
        assertTrue(StandIn.idleUntil { verify.findViewById<TextView>(R.id.tvEmailVerificationStatus).text.toString() == "已认证" })

        val security = Robolectric.buildActivity(AccountSecurityActivity::class.java).setup().get()
        val step = security.findViewById<TextView>(AppResources.id.passwordChangeStep)
        assertTrue(StandIn.idleUntil { "绑定邮箱：$email（已验证）" in StandIn.texts(security.window.decorView) })
        text(security, AppResources.id.passwordChangeCurrent, "reader-pass-1")
        security.findViewById<View>(AppResources.id.passwordChangeSendCode).performClick()
        assertTrue(StandIn.idleUntil { step.text.contains("2/3") })
        text(security, AppResources.id.passwordChangeCode, server.lastMailedCode(email))
        security.findViewById<View>(AppResources.id.passwordChangeNext).performClick()
        assertTrue(StandIn.idleUntil { step.text.contains("3/3") })
        text(security, AppResources.id.passwordChangeNew, "changed-pass-7")
        text(security, AppResources.id.passwordChangeRepeat, "changed-pass-7")
        security.findViewById<View>(AppResources.id.passwordChangeConfirm).performClick()

        // The change ends the session: back to the login screen, where the new password works.
        assertTrue(StandIn.idleUntil { security.isFinishing })
        assertEquals(LoginActivity::class.java.name, shadowOf(security).nextStartedActivity.component?.className)
        assertFalse(TokenUtils.isLogin(app))
        val login = logIn("reader", "changed-pass-7")
        assertTrue(StandIn.idleUntil { login.isFinishing })
    }

    private fun findText(view: View, value: String): View? = when {
        view is TextView && view.text.toString() == value -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), value) }
        else -> null
    }

    /** user/getuserInfo for the stored token, past the app's cache. */
    private fun userInfo(): UserEntity {
        val user = CompletableFuture<UserEntity>()
        NetworkRequestUtil(CoroutineScope(Dispatchers.Unconfined), app)
            .getUserInfo(true, { user.complete(it) }, { user.completeExceptionally(it) })
        return user.get(10, TimeUnit.SECONDS)
    }
}
