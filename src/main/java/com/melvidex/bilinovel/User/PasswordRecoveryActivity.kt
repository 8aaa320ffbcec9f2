package com.melvidex.bilinovel.User

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.melvidex.bilinovel.AppResources
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.PasswordRecoveryEmailRequest
import com.melvidex.bilinovel.http.Service.PasswordRecoveryRequest
import com.melvidex.bilinovel.http.Service.PasswordRecoveryVerification
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Forgot password, built in code: email → emailed code → new password. On success the email goes
 * back to LoginActivity (extra "email", RESULT_OK). Back steps one page back before leaving.
 */
class PasswordRecoveryActivity : AppCompatActivity() {

    private lateinit var stepView: TextView
    private lateinit var feedbackView: TextView
    private lateinit var emailEdit: TextInputEditText
    private lateinit var codeEdit: TextInputEditText
    private lateinit var passwordEdit: TextInputEditText
    private lateinit var confirmationEdit: TextInputEditText
    private lateinit var sendCodeButton: MaterialButton
    private lateinit var nextButton: MaterialButton
    private lateinit var confirmButton: MaterialButton
    private lateinit var emailPage: View
    private lateinit var codePage: View
    private lateinit var passwordPage: View

    private var step = STEP_EMAIL
    private var challengeId: String? = null
    private var resetToken: String? = null
    private var busy = false
    private var resendTimer: CountDownTimer? = null

    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            goBack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyOpaqueSystemBars(
            ContextCompat.getColor(this, R.color.app_background),
            lightStatusBar = !ThemeUtils.isEffectiveDarkMode(this)
        )
        setContentView(buildContent())
        onBackPressedDispatcher.addCallback(this, backCallback)
        intent.getStringExtra(EXTRA_EMAIL)?.trim()?.takeIf { Patterns.EMAIL_ADDRESS.matcher(it).matches() }
            ?.let { emailEdit.setText(it) }
        showStep(STEP_EMAIL)
    }

    override fun onDestroy() {
        resendTimer?.cancel()
        super.onDestroy()
    }

    private fun buildContent(): View {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(ContextCompat.getColor(context, R.color.app_background))
        }
        val toolbar = Toolbar(this).apply {
            title = "找回密码"
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationOnClickListener { goBack() }
        }
        root.addView(toolbar)
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(12), dp(24), dp(24))
        }
        stepView = TextView(this).apply {
            id = AppResources.id.passwordRecoveryStep
            textSize = 18f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(context, R.color.app_text_primary))
        }
        body.addView(stepView)
        feedbackView = TextView(this).apply {
            id = AppResources.id.passwordRecoveryFeedback
            textSize = 13f
            setPadding(0, dp(6), 0, dp(12))
            setTextColor(ContextCompat.getColor(context, R.color.app_text_secondary))
        }
        body.addView(feedbackView)

        emailEdit = newInput(AppResources.id.passwordRecoveryEmail, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        sendCodeButton = newButton(AppResources.id.passwordRecoverySendCode, "发送验证码") { sendCode() }
        emailPage = page(newField("绑定邮箱", emailEdit), sendCodeButton)

        codeEdit = newInput(AppResources.id.passwordRecoveryCode, InputType.TYPE_CLASS_NUMBER)
        nextButton = newButton(AppResources.id.passwordRecoveryNext, "下一步") { verifyCode() }
        codePage = page(newField("邮箱验证码", codeEdit), nextButton)

        passwordEdit = newInput(AppResources.id.passwordRecoveryPassword, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        confirmationEdit = newInput(AppResources.id.passwordRecoveryConfirmation, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        confirmButton = newButton(AppResources.id.passwordRecoveryConfirm, "重设密码") { resetPassword() }
        passwordPage = page(newField("新密码", passwordEdit, true), newField("确认新密码", confirmationEdit, true), confirmButton)

        listOf(emailPage, codePage, passwordPage).forEach { body.addView(it) }
        root.addView(ScrollView(this).apply { addView(body) })
        return root
    }

    private fun page(vararg views: View): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        views.forEach { addView(it) }
    }

    private fun newInput(viewId: Int, type: Int) = TextInputEditText(this).apply {
        id = viewId
        inputType = type
        isSingleLine = true
    }

    private fun newField(hint: String, edit: TextInputEditText, password: Boolean = false): View =
        TextInputLayout(this).apply {
            this.hint = hint
            if (password) endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
            addView(edit)
            setPadding(0, 0, 0, dp(12))
        }

    private fun newButton(viewId: Int, label: String, action: () -> Unit) = MaterialButton(this).apply {
        id = viewId
        text = label
        setOnClickListener { action() }
    }

    private fun showStep(newStep: Int) {
        step = newStep
        emailPage.visibility = if (step == STEP_EMAIL) View.VISIBLE else View.GONE
        codePage.visibility = if (step == STEP_CODE) View.VISIBLE else View.GONE
        passwordPage.visibility = if (step == STEP_PASSWORD) View.VISIBLE else View.GONE
        stepView.text = when (step) {
            STEP_EMAIL -> "1/3 输入绑定邮箱"
            STEP_CODE -> "2/3 输入邮箱验证码"
            else -> "3/3 设置新密码"
        }
        feedbackView.text = when (step) {
            STEP_EMAIL -> "验证码将发送到账号绑定的邮箱"
            STEP_CODE -> "验证码已发送至 ${email()}"
            else -> "新密码设置后请使用新密码登录"
        }
        showKeyboard(
            when (step) {
                STEP_EMAIL -> emailEdit
                STEP_CODE -> codeEdit
                else -> passwordEdit
            }
        )
    }

    private fun email() = emailEdit.text?.toString()?.trim().orEmpty()

    private fun sendCode() {
        if (busy) return
        val email = email()
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            feedbackView.text = "请输入正确的邮箱地址"
            return
        }
        runRequest(sendCodeButton) {
            val response = RetrofitClient.userService.sendPasswordRecoveryEmail(PasswordRecoveryEmailRequest(email))
            val body = response.body()
            val data = body?.data
            if (response.isSuccessful && body?.code == 200 && data != null) {
                challengeId = data.challengeId
                startResendCountdown(data.resendAfter)
                showStep(STEP_CODE)
            } else {
                feedbackView.text = body?.message ?: "验证码发送失败，请稍后重试"
            }
        }
    }

    private fun verifyCode() {
        if (busy) return
        val code = codeEdit.text?.toString()?.trim().orEmpty()
        val challenge = challengeId
        if (challenge == null) {
            showStep(STEP_EMAIL)
            return
        }
        if (code.isEmpty()) {
            feedbackView.text = "请输入验证码"
            return
        }
        runRequest(nextButton) {
            val response = RetrofitClient.userService.verifyPasswordRecovery(
                PasswordRecoveryVerification(challenge, email(), code)
            )
            val body = response.body()
            val data = body?.data
            if (response.isSuccessful && body?.code == 200 && data != null) {
                resetToken = data.resetToken
                showStep(STEP_PASSWORD)
            } else {
                feedbackView.text = body?.message ?: "验证码校验失败"
            }
        }
    }

    private fun resetPassword() {
        if (busy) return
        val token = resetToken ?: return showStep(STEP_EMAIL)
        val password = passwordEdit.text?.toString().orEmpty()
        val confirmation = confirmationEdit.text?.toString().orEmpty()
        if (password.isBlank()) {
            feedbackView.text = "请输入新密码"
            return
        }
        if (password != confirmation) {
            feedbackView.text = "两次输入的密码不一致"
            return
        }
        runRequest(confirmButton) {
            val response = RetrofitClient.userService.confirmPasswordRecovery(
                PasswordRecoveryRequest(token, password, confirmation)
            )
            val body = response.body()
            if (response.isSuccessful && body?.code == 200) {
                ToastUtils.showToast(this, body.message?.takeIf { it.isNotBlank() } ?: "密码已重设，请重新登录")
                setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_EMAIL, email()))
                finish()
            } else {
                feedbackView.text = body?.message ?: "密码重设失败"
            }
        }
    }

    private fun runRequest(button: MaterialButton, block: suspend () -> Unit) {
        busy = true
        button.isEnabled = false
        lifecycleScope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                feedbackView.text = "网络异常，请稍后重试"
            } finally {
                busy = false
                button.isEnabled = button !== sendCodeButton || resendTimer == null
            }
        }
    }

    private fun startResendCountdown(seconds: Int) {
        resendTimer?.cancel()
        resendTimer = null
        if (seconds <= 0) return
        sendCodeButton.isEnabled = false
        resendTimer = object : CountDownTimer(seconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                sendCodeButton.text = "重新发送（${(millisUntilFinished + 999) / 1000}s）"
            }

            override fun onFinish() {
                resendTimer = null
                sendCodeButton.text = "发送验证码"
                sendCodeButton.isEnabled = true
            }
        }.start()
    }

    /** Back goes one step back; from the first step it leaves the screen. */
    private fun goBack() {
        when (step) {
            STEP_PASSWORD -> showStep(STEP_CODE)
            STEP_CODE -> showStep(STEP_EMAIL)
            else -> finish()
        }
    }

    private fun showKeyboard(edit: TextInputEditText) {
        edit.post {
            if (isFinishing) return@post
            edit.requestFocus()
            getSystemService(InputMethodManager::class.java)?.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()

    private companion object {
        const val EXTRA_EMAIL = "email"
        const val STEP_EMAIL = 0
        const val STEP_CODE = 1
        const val STEP_PASSWORD = 2
    }
}
