/*
 * Drives a screen where the signed-in user verifies the account email by requesting a code and
 * typing it back. onCreate binds the views and shows the pending state, and every onResume asks
 * the server for user info to choose between the pending and verified views. Sending and
 * confirming a code each run as a coroutine on lifecycleScope: the request runs on the IO
 * dispatcher and the response is handled back on the main thread. The sendingCode and
 * confirmingCode flags and the codeCountdown timer both block new requests and feed
 * updateActionState, which sets the buttons, their labels and the progress bar. A login-clearing
 * response code from any request ends the session and opens LoginActivity.
 */
package com.melvidex.bilinovel.User

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.melvidex.bilinovel.LoginActivity
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.EmailVerificationCodeRequest
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import com.melvidex.bilinovel.utlis.clearVersionCheck
import com.melvidex.bilinovel.utlis.setupVersionCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EmailVerificationActivity : AppCompatActivity() {

    private lateinit var network: NetworkRequestUtil
    private lateinit var sendCodeButton: MaterialButton
    private lateinit var confirmButton: MaterialButton
    private lateinit var codeEdit: TextInputEditText
    private lateinit var codeRow: View
    private lateinit var progressBar: ProgressBar
    private lateinit var statusView: TextView
    private lateinit var titleView: TextView
    private lateinit var contentView: TextView
    private lateinit var emailView: TextView
    /**
     * Non-null only while the resend cooldown runs; updateActionState and sendVerificationCode
     * read null as "a new code may be requested".
     */
    private var codeCountdown: CountDownTimer? = null
    /**
     * Starts from the intent extra and is replaced by the server's value on each successful
     * refresh; while it is blank, both action buttons stay disabled.
     */
    private var currentEmail: String = ""
    /**
     * Once true, the pending view shows the code-sent wording and the idle send button label
     * switches to the resend text.
     */
    private var codeSent = false
    /**
     * This flag and confirmingCode are set before a request starts and cleared in its finally
     * block, so only one request runs at a time across both actions.
     */
    private var sendingCode = false
    private var confirmingCode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // True when the effective theme is not dark, and passed for both the status bar and the
        // navigation bar.
        val lightStatusIcons = !ThemeUtils.isEffectiveDarkMode(this)
        applyOpaqueSystemBars(
            ContextCompat.getColor(this, R.color.app_background),
            ContextCompat.getColor(this, R.color.app_background),
            lightStatusIcons,
            lightStatusIcons,
        )
        setContentView(R.layout.activity_email_verification)

        network = NetworkRequestUtil(lifecycleScope, this)
        sendCodeButton = findViewById(R.id.btnSendVerificationCode)
        confirmButton = findViewById(R.id.btnConfirmEmailVerification)
        codeEdit = findViewById(R.id.etEmailVerificationCode)
        codeRow = findViewById(R.id.emailVerificationCodeRow)
        progressBar = findViewById(R.id.emailVerificationProgress)
        statusView = findViewById(R.id.tvEmailVerificationStatus)
        titleView = findViewById(R.id.tvEmailVerificationTitle)
        contentView = findViewById(R.id.tvEmailVerificationContent)
        emailView = findViewById(R.id.tvEmailVerificationAddress)
        currentEmail = intent.getStringExtra(EXTRA_EMAIL).orEmpty()
        findViewById<View>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvToolbarTitle).text = "邮箱认证"
        sendCodeButton.setOnClickListener { sendVerificationCode() }
        confirmButton.setOnClickListener { confirmVerificationCode() }
        // Re-checks the buttons after every edit, so confirm only becomes enabled once the typed
        // code passes isValidEmailVerificationCode.
        codeEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                updateActionState()
            }
        })
        // Shows the pending view right away; the server-backed status replaces it when onResume's
        // refresh returns.
        renderPending()
    }

    override fun onPause() {
        super.onPause()
        clearVersionCheck()
    }

    override fun onResume() {
        super.onResume()
        setupVersionCheck()
        // Runs on every resume, including the first one after onCreate, so the status is checked
        // again when the user comes back from another app.
        refreshVerificationStatus()
    }

    override fun onDestroy() {
        // Stops the timer so its ticks no longer update views after the activity is gone.
        codeCountdown?.cancel()
        codeCountdown = null
        super.onDestroy()
    }

    private fun refreshVerificationStatus() {
        // Callbacks in order: success, error, unauthorized
        network.getUserInfo(
            true,
            { userInfo ->
                currentEmail = userInfo.email.orEmpty()
                // Setting RESULT_OK here lets the caller see success even if the user then leaves
                // with back.
                if (isEmailVerified(userInfo.verify)) {
                    renderVerified()
                    setResult(RESULT_OK)
                } else {
                    renderPending()
                }
            },
            {
                // On failure the view that was already on screen stays unchanged.
                ToastUtils.showToast(this, "认证状态刷新失败，请稍后重试")
            },
            { handleUnauthorized(null, null) },
        )
    }

    private fun sendVerificationCode() {
        // While the countdown is non-null, taps are ignored until its onFinish clears it.
        if (sendingCode || confirmingCode || codeCountdown != null) return
        if (currentEmail.isBlank()) {
            ToastUtils.showToast(this, "账号尚未填写邮箱，请联系管理员处理")
            return
        }

        sendingCode = true
        updateActionState()
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    RetrofitClient.userService.sendEmailVerificationCode()
                }
                val body = response.body()
                val data = body?.data
                // The response counts as a success only if it is an HTTP success, the body code is
                // 200 and data is non-null, because data carries the resendAfter cooldown.
                if (response.isSuccessful && body?.code == 200 && data != null) {
                    codeSent = true
                    renderPending()
                    codeEdit.requestFocus()
                    ToastUtils.showToast(this@EmailVerificationActivity, "邮箱验证码已发送")
                    startCodeCountdown(data.resendAfter)
                } else if (TokenUtils.shouldClearLoginState(body?.code)) {
                    handleUnauthorized(body?.code, body?.message)
                } else {
                    // Uses the server's message unless it is null or blank, in which case a
                    // generic failure text is shown.
                    val message = body?.message?.takeIf { it.isNotBlank() } ?: "验证码发送失败，请稍后重试"
                    ToastUtils.showToast(this@EmailVerificationActivity, message)
                }
            } catch (_: Exception) {
                ToastUtils.showToast(this@EmailVerificationActivity, "验证码发送失败，请检查网络后重试")
            } finally {
                sendingCode = false
                updateActionState()
            }
        }
    }

    private fun confirmVerificationCode() {
        // The countdown is not checked here, so a code can be confirmed while the resend cooldown
        // is still running.
        if (sendingCode || confirmingCode) return

        val code = codeEdit.text?.toString()?.trim().orEmpty()
        if (!isValidEmailVerificationCode(code)) {
            ToastUtils.showToast(this, "请输入6位邮箱验证码")
            return
        }

        confirmingCode = true
        updateActionState()
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    RetrofitClient.userService.confirmEmailVerificationCode(
                        EmailVerificationCodeRequest(code),
                    )
                }
                val body = response.body()
                if (response.isSuccessful && body?.code == 200) {
                    // Stops the cooldown so it cannot later rewrite the send button or its state
                    // behind the verified view.
                    codeCountdown?.cancel()
                    codeCountdown = null
                    renderVerified()
                    setResult(RESULT_OK)
                    ToastUtils.showToast(this@EmailVerificationActivity, "邮箱认证成功")
                } else if (TokenUtils.shouldClearLoginState(body?.code)) {
                    handleUnauthorized(body?.code, body?.message)
                } else {
                    val message = body?.message?.takeIf { it.isNotBlank() } ?: "邮箱认证失败，请稍后重试"
                    ToastUtils.showToast(this@EmailVerificationActivity, message)
                }
            } catch (_: Exception) {
                ToastUtils.showToast(this@EmailVerificationActivity, "邮箱认证失败，请检查网络后重试")
            } finally {
                confirmingCode = false
                updateActionState()
            }
        }
    }

    /**
     * Shared by onCreate, the status refresh and a successful send; the codeSent flag picks which
     * texts are shown.
     */
    private fun renderPending() {
        emailView.text = currentEmail.ifBlank { "未填写邮箱" }
        if (codeSent) {
            setStatus("待验证", R.color.author_warning_soft, R.color.author_warning)
            titleView.text = "验证码已发送"
            contentView.text = "请输入邮件中的 6 位验证码完成认证。若未收到，请检查垃圾邮件或稍后重新获取。"
        } else {
            setStatus("未认证", R.color.author_danger_soft, R.color.author_danger)
            titleView.text = "验证您的邮箱"
            contentView.text = if (currentEmail.isBlank()) {
                "账号尚未填写邮箱，请联系管理员处理后再进行认证。"
            } else {
                "验证码将发送到当前账号邮箱，请输入邮件中的 6 位数字完成认证。"
            }
        }
        // The code row and confirm button are made visible again because renderVerified hides
        // them.
        codeRow.visibility = View.VISIBLE
        confirmButton.visibility = View.VISIBLE
        updateActionState()
    }

    /**
     * Does not call updateActionState; it hides the progress bar itself. A request's finally block
     * may still call updateActionState afterwards.
     */
    private fun renderVerified() {
        emailView.text = currentEmail.ifBlank { "当前账号邮箱" }
        setStatus("已认证", R.color.author_success_soft, R.color.author_success)
        titleView.text = VERIFY_SUCCESS_TITLE
        contentView.text = VERIFY_SUCCESS_CONTENT
        codeRow.visibility = View.GONE
        confirmButton.visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    /**
     * Clears the stored login, shows a message built from the server code and message, opens the
     * login screen and closes this one.
     */
    private fun handleUnauthorized(code: Int?, message: String?) {
        TokenUtils.clearLoginState(this)
        ToastUtils.showToast(this, TokenUtils.authFailureMessage(code, message))
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    private fun setStatus(text: String, bgColor: Int, textColor: Int) {
        statusView.text = text
        statusView.setTextColor(ContextCompat.getColor(this, textColor))
        statusView.setTypeface(statusView.typeface, android.graphics.Typeface.BOLD)
        val background = GradientDrawable().apply {
            setColor(ContextCompat.getColor(this@EmailVerificationActivity, bgColor))
            // Converts 8dp to pixels; for example, at density 2.75 the radius is 22px.
            cornerRadius = 8f * resources.displayMetrics.density
        }
        statusView.background = background
    }

    private fun startCodeCountdown(seconds: Long) {
        codeCountdown?.cancel()
        sendingCode = false
        // The server's value is clamped to between 30 and 300 seconds: 10 becomes 30s, 600 becomes
        // 300s, and 90 stays 90s.
        val durationMs = seconds.coerceIn(30L, 300L) * 1000L
        codeCountdown = object : CountDownTimer(durationMs, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up so the label never shows 0 while time remains; 29,400 ms left gives
                // (29400 + 999) / 1000 = 30 seconds.
                val remainingSeconds = (millisUntilFinished + 999L) / 1000L
                sendCodeButton.text = "${remainingSeconds}秒后重试"
                // Refreshes the other controls each second while keeping the countdown label that
                // was just set.
                updateActionState(keepSendButtonText = true)
            }

            override fun onFinish() {
                // Clearing the timer re-enables the send button, and the label changes to the
                // resend text because codeSent is true.
                codeCountdown = null
                updateActionState()
            }
        }.start()
    }

    private fun updateActionState(keepSendButtonText: Boolean = false) {
        val busy = sendingCode || confirmingCode
        val hasEmail = currentEmail.isNotBlank()
        // Send needs an email, no request in flight and no running cooldown.
        sendCodeButton.isEnabled = hasEmail && !busy && codeCountdown == null
        confirmButton.isEnabled = hasEmail && !busy && isValidEmailVerificationCode(codeEdit.text?.toString())
        progressBar.visibility = if (busy) View.VISIBLE else View.GONE
        confirmButton.text = if (confirmingCode) "认证中..." else "确认认证"
        // The label is only reset when idle and no cooldown is running, so it does not overwrite
        // the seconds shown by onTick.
        if (!keepSendButtonText && codeCountdown == null) {
            sendCodeButton.text = when {
                sendingCode -> "发送中..."
                codeSent -> "重新获取"
                else -> "获取验证码"
            }
        }
    }

    companion object {
        private const val EXTRA_EMAIL = "extra_email"
        private const val VERIFY_SUCCESS_CONTENT =
            "\u606d\u559c\u60a8\uff0cEmail\u9a8c\u8bc1\u6210\u529f\uff0c\u5728\u4e2a\u4eba\u4fe1\u606f\u9875\u9762\u53ef\u4ee5\u67e5\u770b\u60a8\u7684Email\u9a8c\u8bc1\u72b6\u6001\uff01"
        private const val VERIFY_SUCCESS_TITLE = "\u0045mail\u9a8c\u8bc1\u6210\u529f\uff01"

        /**
         * A null email is stored as an empty string, which the screen treats as "no email on the
         * account".
         */
        fun createIntent(context: Context, email: String?): Intent {
            return Intent(context, EmailVerificationActivity::class.java)
                .putExtra(EXTRA_EMAIL, email.orEmpty())
        }
    }
}
