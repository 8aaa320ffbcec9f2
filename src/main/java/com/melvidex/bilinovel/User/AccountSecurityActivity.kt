/*
 * Builds the account-security screen in code and runs a three-step password change against the
 * user service, or opens a recovery screen instead. onCreate checks the login, builds the views,
 * shows step one and calls reloadStatus, whose result sets available, which gates sending a code.
 * Each step's handler checks its input and calls the service through runRequest. Success stores
 * the challenge (step one) or the verification token (step two) and moves showStep forward, and a
 * later step goes back to step one when the value it needs is missing. busy and resendTimer, read
 * by updateControls, keep buttons disabled during requests and during the resend countdown.
 */
package com.melvidex.bilinovel.User

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.melvidex.bilinovel.LoginActivity
import com.melvidex.bilinovel.AppResources
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.AccountChangeChallenge
import com.melvidex.bilinovel.http.Service.AccountChangeRequest
import com.melvidex.bilinovel.http.Service.PasswordChangeRequest
import com.melvidex.bilinovel.utlis.LanguageMaterialDialogBuilder
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Account security, built in code: shows the security status (user/security/status) and changes
 * the password in three steps — current password and a code mailed to the bound address
 * (security/begin), code check (password/verify → grant), new password (password/confirm).
 * Forgotten passwords go to PasswordRecoveryActivity.
 */
class AccountSecurityActivity : AppCompatActivity() {

    private lateinit var scroll: ScrollView
    private lateinit var statusView: TextView
    private lateinit var stepView: TextView
    private lateinit var feedbackView: TextView
    private lateinit var currentEdit: TextInputEditText
    private lateinit var codeEdit: TextInputEditText
    private lateinit var newEdit: TextInputEditText
    private lateinit var repeatEdit: TextInputEditText
    private lateinit var sendCodeButton: MaterialButton
    private lateinit var nextButton: MaterialButton
    private lateinit var confirmButton: MaterialButton
    private lateinit var codePage: LinearLayout
    private lateinit var passwordPage: LinearLayout
    private lateinit var verifyPage: LinearLayout

    /**
     * True only when the status says the feature is available and the email is bound, non-blank
     * and verified; any failed status read sets it false.
     */
    private var available = false
    /**
     * True for the whole time runRequest's coroutine runs, including the failure path.
     */
    private var busy = false
    /**
     * Set by step one and needed by step two; cleared only after a successful change.
     */
    private var challenge: AccountChangeChallenge? = null
    /**
     * Set by step two and needed by step three.
     */
    private var verificationToken: String? = null
    /**
     * Null means no countdown is running; updateControls keeps the send button disabled while it
     * is non-null.
     */
    private var resendTimer: CountDownTimer? = null

    /**
     * Registered as a field initializer because AndroidX requires activity-result registration
     * before the activity is started.
     */
    private val recoveryLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result -> onRecoveryResult(result) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Leaves before any view is built; the return keeps onCreate from touching the lateinit
        // views.
        if (!TokenUtils.checkTokenAndPrompt(this)) {
            finish()
            return
        }
        applyOpaqueSystemBars(
            ContextCompat.getColor(this, R.color.app_background),
            lightStatusBar = !ThemeUtils.isEffectiveDarkMode(this)
        )
        setContentView(buildContent())
        // An always-enabled callback, so system back always goes through handleBackPress.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackPress()
            }
        })
        // Must run after buildContent, because showStep writes to all three pages.
        showStep(STEP_VERIFY)
        reloadStatus()
    }

    override fun onDestroy() {
        // Stops the countdown so onTick and onFinish do not run after the activity is destroyed.
        resendTimer?.cancel()
        super.onDestroy()
    }

    private fun buildContent(): View {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(context, R.color.app_background))
        }
        root.addView(Toolbar(this).apply {
            title = "账号安全"
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            // Sends the toolbar arrow through the dispatcher, so it walks back through the steps
            // like system back.
            setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
        })
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(12), dp(24), dp(24))
        }
        statusView = text(14f, R.color.app_text_secondary)
        body.addView(statusView)
        stepView = text(18f, R.color.app_text_primary).apply {
            id = AppResources.id.passwordChangeStep
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(20), 0, 0)
        }
        body.addView(stepView)
        feedbackView = text(13f, R.color.app_text_secondary).apply {
            id = AppResources.id.passwordChangeFeedback
            setPadding(0, dp(6), 0, dp(12))
        }
        body.addView(feedbackView)

        currentEdit = input(AppResources.id.passwordChangeCurrent, PASSWORD)
        sendCodeButton = button(AppResources.id.passwordChangeSendCode, "发送验证码到绑定邮箱") { onSendCodeClick() }
        verifyPage = page(field("当前密码", currentEdit, true), sendCodeButton)

        codeEdit = input(AppResources.id.passwordChangeCode, InputType.TYPE_CLASS_NUMBER)
        nextButton = button(AppResources.id.passwordChangeNext, "下一步") { onVerifyClick() }
        val codeHelp = text(13f, R.color.orange_500).apply {
            text = "收不到验证码？"
            setPadding(0, dp(12), 0, dp(4))
            setOnClickListener { showCodeHelpDialog() }
        }
        codePage = page(field("邮件验证码", codeEdit), nextButton, codeHelp)

        newEdit = input(AppResources.id.passwordChangeNew, PASSWORD)
        repeatEdit = input(AppResources.id.passwordChangeRepeat, PASSWORD)
        confirmButton = button(AppResources.id.passwordChangeConfirm, "修改密码") { onSubmitClick() }
        passwordPage = page(field("新密码", newEdit, true), field("再次输入新密码", repeatEdit, true), confirmButton)

        // All three pages are added at once; showStep decides which one is visible.
        listOf(verifyPage, codePage, passwordPage).forEach { body.addView(it) }
        body.addView(text(13f, R.color.orange_500).apply {
            id = AppResources.id.passwordChangeForgot
            text = "忘记当前密码？通过邮箱找回"
            setPadding(0, dp(20), 0, 0)
            setOnClickListener { openPasswordRecovery() }
        })
        scroll = ScrollView(this).apply { addView(body) }
        root.addView(scroll)
        return root
    }

    private fun text(size: Float, color: Int) = TextView(this).apply {
        textSize = size
        setTextColor(ContextCompat.getColor(context, color))
    }

    private fun page(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it) }
    }

    private fun input(viewId: Int, type: Int) = TextInputEditText(this).apply {
        id = viewId
        inputType = type
        isSingleLine = true
    }

    private fun field(hint: String, edit: TextInputEditText, password: Boolean = false) =
        TextInputLayout(this).apply {
            this.hint = hint
            if (password) endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
            addView(edit)
            setPadding(0, 0, 0, dp(12))
        }

    private fun button(viewId: Int, label: String, action: () -> Unit) = MaterialButton(this).apply {
        id = viewId
        text = label
        setOnClickListener { action() }
    }

    /**
     * The step currently shown; handleBackPress and showStep read it.
     */
    private var step = STEP_VERIFY

    private fun showStep(newStep: Int) {
        step = newStep
        verifyPage.visibility = if (step == STEP_VERIFY) View.VISIBLE else View.GONE
        codePage.visibility = if (step == STEP_CODE) View.VISIBLE else View.GONE
        passwordPage.visibility = if (step == STEP_PASSWORD) View.VISIBLE else View.GONE
        stepView.text = when (step) {
            STEP_VERIFY -> "修改密码 1/3：验证当前密码"
            STEP_CODE -> "修改密码 2/3：输入邮件验证码"
            else -> "修改密码 3/3：设置新密码"
        }
        // Every step change clears the feedback line, so callers that set feedback must do it
        // after showStep.
        feedbackView.text = ""
        // Focuses the first field of the new step and asks for the keyboard.
        showKeyboard(
            when (step) {
                STEP_VERIFY -> currentEdit
                STEP_CODE -> codeEdit
                else -> newEdit
            }
        )
        scrollToTop()
    }

    private fun reloadStatus() {
        statusView.text = "正在读取账号安全状态…"
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.userService.accountSecurityStatus()
                val body = response.body()
                val state = body?.data
                if (response.isSuccessful && body?.code == 200 && state != null) {
                    available = state.available && state.emailVerified && !state.email.isNullOrBlank()
                    // Checked in order, so a missing email is reported before an unverified one,
                    // and both before unavailability.
                    statusView.text = when {
                        state.email.isNullOrBlank() -> "未绑定邮箱，请先在个人资料中绑定并验证邮箱后再修改密码"
                        !state.emailVerified -> "绑定邮箱 ${state.email} 尚未验证，请先完成邮箱验证"
                        !state.available -> "账号安全操作暂不可用，请稍后再试"
                        else -> "绑定邮箱：${state.email}（已验证）"
                    }
                } else {
                    available = false
                    statusView.text = body?.message ?: "账号安全状态读取失败，点击重试"
                    // Tapping the status line runs reloadStatus again.
                    statusView.setOnClickListener { reloadStatus() }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the coroutine is not reported as a network error.
                throw e
            } catch (e: Exception) {
                available = false
                statusView.text = "网络异常，点击重试"
                statusView.setOnClickListener { reloadStatus() }
            }
            // Runs after every outcome except cancellation, so the send button follows the new
            // value of available.
            updateControls()
        }
    }

    private fun updateControls() {
        // Sending needs a usable status, no request running and no countdown.
        sendCodeButton.isEnabled = available && !busy && resendTimer == null
        nextButton.isEnabled = !busy
        confirmButton.isEnabled = !busy
    }

    private fun onSendCodeClick() {
        if (busy || !available) return
        // The password is used as typed, without trimming, unlike the code on step two.
        val password = currentEdit.text?.toString().orEmpty()
        if (password.isEmpty()) {
            feedbackView.text = "请输入当前密码"
            return
        }
        runRequest {
            val response = RetrofitClient.userService.beginAccountChange(
                AccountChangeRequest(ACTION, password, "")
            )
            val body = response.body()
            val data = body?.data
            if (response.isSuccessful && body?.code == 200 && data != null) {
                challenge = data
                // The countdown is started before the step changes, so the send button is already
                // disabled if the user goes back.
                startResendCountdown(data.resendAfter)
                showStep(STEP_CODE)
                // Set after showStep because showStep clears the feedback line.
                feedbackView.text = "验证码已发送至 ${data.oldEmail ?: "绑定邮箱"}"
            } else {
                feedbackView.text = body?.message ?: "验证码发送失败，请稍后重试"
            }
        }
    }

    private fun onVerifyClick() {
        if (busy) return
        // showStep returns Unit, so this line shows step one and leaves the method when there is
        // no challenge.
        val active = challenge ?: return showStep(STEP_VERIFY)
        val code = codeEdit.text?.toString()?.trim().orEmpty()
        if (code.isEmpty()) {
            feedbackView.text = "请输入邮件中的验证码"
            return
        }
        // Read again from the step-one field, which still holds the password because fields are
        // only cleared after a successful change.
        val password = currentEdit.text?.toString().orEmpty()
        runRequest {
            val response = RetrofitClient.userService.verifyPasswordChange(
                AccountChangeRequest(ACTION, password, "", active.challengeId, code, null)
            )
            val body = response.body()
            val data = body?.data
            if (response.isSuccessful && body?.code == 200 && data != null) {
                verificationToken = data.verificationToken
                showStep(STEP_PASSWORD)
            } else {
                feedbackView.text = body?.message ?: "验证码未通过，请检查后重试"
            }
        }
    }

    private fun onSubmitClick() {
        if (busy) return
        // Without a token from step two the user is sent back to step one.
        val token = verificationToken ?: return showStep(STEP_VERIFY)
        val newPassword = newEdit.text?.toString().orEmpty()
        val repeat = repeatEdit.text?.toString().orEmpty()
        // Only a blank new password is rejected here; the repeat only has to match it exactly.
        if (newPassword.isBlank()) {
            feedbackView.text = "请输入新密码"
            return
        }
        if (newPassword != repeat) {
            feedbackView.text = "两次输入的新密码不一致"
            return
        }
        runRequest {
            val response = RetrofitClient.userService.confirmPasswordChange(
                PasswordChangeRequest(token, newPassword, repeat)
            )
            val body = response.body()
            if (response.isSuccessful && body?.code == 200) {
                currentEdit.text?.clear()
                newEdit.text?.clear()
                repeatEdit.text?.clear()
                challenge = null
                verificationToken = null
                // Only an explicit false keeps the session; true, a missing flag or missing data
                // all log the user out.
                if (body.data?.requireLogin != false) {
                    // The server ended the session: log out locally and ask for the new password.
                    TokenUtils.clearLoginState(this)
                    ToastUtils.showToast(this, "密码已修改，请使用新密码重新登录")
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish()
                } else {
                    ToastUtils.showToast(this, "密码已修改")
                    // The fields are already cleared, so the flow starts over from an empty step
                    // one.
                    showStep(STEP_VERIFY)
                }
            } else {
                feedbackView.text = body?.message ?: "密码修改失败"
            }
        }
    }

    private fun runRequest(block: suspend () -> Unit) {
        // busy is set before the coroutine starts, so a second tap is rejected at once by the busy
        // check in the handlers.
        busy = true
        updateControls()
        lifecycleScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown, but the finally block still resets busy.
                throw e
            } catch (e: Exception) {
                // Covers thrown errors; failed responses set their own message inside block.
                feedbackView.text = "网络异常，请稍后重试"
            } finally {
                busy = false
                updateControls()
            }
        }
    }

    private fun startResendCountdown(seconds: Long) {
        resendTimer?.cancel()
        resendTimer = null
        // Clamped to 0 to 600 seconds; zero or a negative value starts no timer and leaves the
        // button enabled.
        val wait = seconds.coerceIn(0L, 600L)
        if (wait <= 0L) return
        // For 60 seconds the timer runs 60000 ms and ticks about once a second.
        resendTimer = object : CountDownTimer(wait * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up: 59400 ms left gives (59400 + 999) / 1000 = 60, so the label never
                // shows 0s while the timer runs.
                sendCodeButton.text = "重新发送（${(millisUntilFinished + 999) / 1000}s）"
            }

            override fun onFinish() {
                // Cleared before updateControls so the send button can be enabled again.
                resendTimer = null
                sendCodeButton.text = "发送验证码到绑定邮箱"
                updateControls()
            }
        }.start()
        // resendTimer is non-null now, so this disables the send button.
        updateControls()
    }

    private fun openPasswordRecovery() {
        recoveryLauncher.launch(Intent(this, PasswordRecoveryActivity::class.java))
    }

    /** A completed recovery has replaced the password, so the session is ended like a change. */
    private fun onRecoveryResult(result: ActivityResult) {
        // Cancelled or failed recovery leaves the session as it is.
        if (result.resultCode != Activity.RESULT_OK) return
        TokenUtils.clearLoginState(this)
        ToastUtils.showToast(this, "密码已重设，请使用新密码重新登录")
        startActivity(
            Intent(this, LoginActivity::class.java)
                .putExtra("prefill_account", result.data?.getStringExtra("email"))
        )
        finish()
    }

    private fun showCodeHelpDialog() {
        LanguageMaterialDialogBuilder(this)
            .setTitle("收不到验证码？")
            .setMessage("1. 请检查邮箱的垃圾邮件或广告邮件文件夹；\n2. 邮件可能有几分钟延迟，请稍候再试；\n3. 倒计时结束后可以重新发送；\n4. 若绑定邮箱已无法使用，请通过“问题反馈”联系我们。")
            .setPositiveButton("知道了", null)
            .show()
    }

    /** Back walks back through the steps before leaving the screen. */
    private fun handleBackPress() {
        when (step) {
            // Back from step two or three returns straight to step one; challenge and token are
            // kept.
            STEP_PASSWORD, STEP_CODE -> showStep(STEP_VERIFY)
            else -> finish()
        }
    }

    private fun showKeyboard(edit: TextInputEditText) {
        // Posted so focus is requested after the page becomes visible; skipped if the activity is
        // already finishing.
        edit.post {
            if (isFinishing) return@post
            edit.requestFocus()
            getSystemService(InputMethodManager::class.java)?.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun scrollToTop() {
        // Posted so the scroll happens after the visibility changes have been laid out.
        scroll.post { scroll.smoothScrollTo(0, 0) }
    }

    /**
     * Rounds to the nearest pixel: 24 at density 2.75 gives 66.5, which becomes 67.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private companion object {
        // Sent as the action of both the begin and verify requests.
        const val ACTION = "change_password"
        const val PASSWORD = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        // Step values read by showStep and handleBackPress; any value other than these two is
        // treated as the password step.
        const val STEP_VERIFY = 0
        const val STEP_CODE = 1
        const val STEP_PASSWORD = 2
    }
}
