/*
 * Registers a new account through a form plus an email code that is gated by a slider puzzle.
 * Requesting a code runs a chain of coroutine calls: fetch a slider challenge, show a drag dialog,
 * verify the drag trace to obtain a ticket, then send the code with that ticket. Every failing
 * step resets the send button through setEmailCodeSending(false). The submitting and
 * sendingEmailCode flags, together with a non-null countdown timer, decide whether the send button
 * is enabled, so each setter recomputes it from all three. A successful registration stores the
 * token, loads user info, connects the sockets and finishes with RESULT_OK.
 */
package com.melvidex.bilinovel

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.textfield.TextInputEditText
import com.melvidex.bilinovel.chat.ChatSocketManager
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.RegisterRequest
import com.melvidex.bilinovel.http.Service.RegistrationEmailCodeRequest
import com.melvidex.bilinovel.http.Service.RegistrationSliderChallengeResponse
import com.melvidex.bilinovel.http.Service.RegistrationSliderTracePoint
import com.melvidex.bilinovel.http.Service.RegistrationSliderVerifyRequest
import com.melvidex.bilinovel.logging.AppOperationLogger
import com.melvidex.bilinovel.notification.NotificationSocketManager
import com.melvidex.bilinovel.utlis.LanguageMaterialDialogBuilder
import com.melvidex.bilinovel.utlis.RegistrationEmailPolicy
import com.melvidex.bilinovel.utlis.SubmitThrottle
import com.melvidex.bilinovel.utlis.ToastUtils

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.UUID
import java.util.regex.Pattern

class RegisterActivity : AppCompatActivity() {

    /**
     * Created in onCreate with this activity's lifecycleScope and used only after registration
     * succeeds, to load user info.
     */
    private lateinit var network: NetworkRequestUtil

    private lateinit var usernameEdit: TextInputEditText
    private lateinit var nicknameEdit: TextInputEditText
    private lateinit var emailEdit: TextInputEditText
    private lateinit var passwordEdit: TextInputEditText
    private lateinit var confirmPasswordEdit: TextInputEditText
    private lateinit var emailCodeEdit: TextInputEditText
    private lateinit var sendEmailCodeButton: TextView
    private lateinit var registerButton: TextView
    private lateinit var loadingText: TextView
    /**
     * Non-null exactly while the resend cooldown runs; its presence alone blocks sendEmailCode and
     * keeps the send button disabled. Cleared in onFinish and onDestroy.
     */
    private var emailCodeCountdown: CountDownTimer? = null

    /**
     * Set once a validated submit starts and cleared only on the failure paths, so after a success
     * it stays true while the activity finishes, which keeps back navigation blocked.
     */
    private var submitting = false
    /**
     * True from the start of a code request until a step of the chain fails or
     * startEmailCodeCountdown takes over.
     */
    private var sendingEmailCode = false
    /**
     * A second gate on register submissions beside the submitting flag; tryBegin is paired with
     * end in the coroutine's finally block.
     */
    private val submitGuard = SubmitThrottle.Guard()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Initialised before any userService call made later in this activity.
        RetrofitClient.init(applicationContext)

        // Draw behind the system bars and keep their icons readable on light themes.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR

        // Force transparent status bar
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        
        // Force transparent navigation bar
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.TRANSPARENT

        setContentView(com.melvidex.bilinovel.R.layout.activity_register)
        network = NetworkRequestUtil(lifecycleScope, this)

        usernameEdit = findViewById(com.melvidex.bilinovel.R.id.reg_username)
        nicknameEdit = findViewById(com.melvidex.bilinovel.R.id.reg_nickname)
        emailEdit = findViewById(com.melvidex.bilinovel.R.id.reg_email)
        passwordEdit = findViewById(com.melvidex.bilinovel.R.id.reg_password)
        confirmPasswordEdit = findViewById(com.melvidex.bilinovel.R.id.reg_confirm_password)
        emailCodeEdit = findViewById(com.melvidex.bilinovel.R.id.reg_email_code)
        sendEmailCodeButton = findViewById(com.melvidex.bilinovel.R.id.reg_send_email_code)
        registerButton = findViewById(com.melvidex.bilinovel.R.id.reg_button)
        loadingText = findViewById(com.melvidex.bilinovel.R.id.reg_loading)

        // Both back controls do nothing while a registration is in flight, matching onBackPressed.
        findViewById<ImageView>(com.melvidex.bilinovel.R.id.reg_back).setOnClickListener {
            if (!submitting) finish()
        }
        findViewById<TextView>(com.melvidex.bilinovel.R.id.reg_back_to_login).setOnClickListener {
            if (!submitting) finish()
        }
        sendEmailCodeButton.setOnClickListener {
            sendEmailCode()
        }

        registerButton.setOnClickListener {
            submitRegister()
        }
    }

    private fun sendEmailCode() {
        // Any of these states means a request or cooldown is already running; returning here
        // prevents a second slider chain from starting.
        if (sendingEmailCode || submitting || emailCodeCountdown != null) return

        val email = emailEdit.text?.toString()?.trim() ?: ""
        when {
            email.isEmpty() -> {
                ToastUtils.showToast(this, "请输入邮箱")
                return
            }
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                ToastUtils.showToast(this, "邮箱格式不正确")
                return
            }
            !RegistrationEmailPolicy.isSupported(email) -> {
                ToastUtils.showToast(this, "暂不支持该邮箱，请更换为QQ、网易、Gmail、微软或Yahoo邮箱")
                return
            }
        }

        // The button is disabled before the network call, so repeated taps cannot fetch several
        // challenges at once.
        setEmailCodeSending(true)
        requestRegistrationSlider(email)
    }

    /**
     * Fetches the challenge on the IO dispatcher and handles the result back in lifecycleScope. On
     * success it does not reset the sending state, because the slider dialog's buttons and
     * verification now own that reset.
     */
    private fun requestRegistrationSlider(email: String) {
        lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    RetrofitClient.userService.createRegistrationSlider()
                }
                val body = resp.body()
                val challenge = body?.data
                // Success requires an HTTP success status, a body with code 200 and non-null data;
                // anything else shows the server message or a default text.
                if (resp.raw().isSuccessful && body != null && body.code == 200 && challenge != null) {
                    showRegistrationSlider(email, challenge)
                    return@launch
                }
                ToastUtils.showToast(this@RegisterActivity, body?.message ?: "安全验证获取失败")
                setEmailCodeSending(false)
            } catch (e: Exception) {
                ToastUtils.showToast(this@RegisterActivity, "安全验证获取失败，请稍后重试")
                setEmailCodeSending(false)
            }
        }
    }

    private fun showRegistrationSlider(
        email: String,
        challenge: RegistrationSliderChallengeResponse
    ) {
        val background = decodeBase64Png(challenge.backgroundBase64)
        val piece = decodeBase64Png(challenge.pieceBase64)
        // Both images must decode and the sizes must be positive, with the piece narrower than the
        // background so seekBar.max is positive; for example, width 300 and piece 60 give a range
        // of 240.
        if (
            background == null ||
            piece == null ||
            challenge.backgroundWidth <= 0 ||
            challenge.backgroundHeight <= 0 ||
            challenge.pieceSize <= 0 ||
            challenge.pieceSize >= challenge.backgroundWidth
        ) {
            ToastUtils.showToast(this, "安全验证图片无效，请重试")
            setEmailCodeSending(false)
            return
        }

        val sliderView = LayoutInflater.from(this).inflate(R.layout.dialog_registration_slider, null)
        val imageContainer = sliderView.findViewById<FrameLayout>(R.id.registration_slider_image_container)
        val backgroundView = sliderView.findViewById<ImageView>(R.id.registration_slider_background)
        val pieceView = sliderView.findViewById<ImageView>(R.id.registration_slider_piece)
        val seekBar = sliderView.findViewById<SeekBar>(R.id.registration_slider_seek)
        val density = resources.displayMetrics.density
        // Challenge sizes are scaled by screen density into pixels; with density 2.75 a piece size
        // of 60 becomes 165 px, and the fractional part is truncated.
        fun sliderPx(value: Int): Int = (value * density).toInt()

        // Keeps at most MAX_SLIDER_TRACE_POINTS samples; once full, the newest sample replaces the last one.
        fun recordTrace(
            target: MutableList<RegistrationSliderTracePoint>,
            x: Int,
            timestamp: Long
        ) {
            // Only horizontal movement is recorded, so y is always 0.
            val point = RegistrationSliderTracePoint(x = x, y = 0, timestamp = timestamp)
            // With the list at 128 entries, each later move overwrites index 127, so the first
            // entry stays the drag start and the last stays the newest position.
            if (target.size < MAX_SLIDER_TRACE_POINTS) {
                target.add(point)
            } else {
                target[target.lastIndex] = point
            }
        }

        imageContainer.layoutParams = imageContainer.layoutParams.apply {
            width = sliderPx(challenge.backgroundWidth)
            height = sliderPx(challenge.backgroundHeight)
        }
        pieceView.layoutParams = pieceView.layoutParams.apply {
            width = sliderPx(challenge.pieceSize)
            height = sliderPx(challenge.pieceSize)
        }
        backgroundView.setImageBitmap(background)
        pieceView.setImageBitmap(piece)
        // The vertical position comes entirely from the challenge; the user controls only the x
        // offset.
        pieceView.translationY = sliderPx(challenge.y).toFloat()
        // Progress is in challenge units from 0 to width minus piece size, which keeps the piece
        // inside the background when it is translated.
        seekBar.max = challenge.backgroundWidth - challenge.pieceSize
        val dragTrace = ArrayList<RegistrationSliderTracePoint>()
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The piece follows every progress change, but only user-driven changes are added
                // to the trace.
                pieceView.translationX = sliderPx(progress).toFloat()
                if (fromUser) {
                    recordTrace(dragTrace, progress, SystemClock.elapsedRealtime())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Each new touch starts a fresh trace, so only the last drag is ever submitted.
                dragTrace.clear()
                recordTrace(dragTrace, seekBar.progress, SystemClock.elapsedRealtime())
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                recordTrace(dragTrace, seekBar.progress, SystemClock.elapsedRealtime())
            }
        })

        // The positive button is created with a null listener and rewired in setOnShowListener, so
        // a rejected trace leaves the dialog open. Cancel and back both reset the sending state.
        val dialog = LanguageMaterialDialogBuilder(this)
            .setTitle("完成安全验证")
            .setView(sliderView)
            .setNegativeButton("取消", DialogInterface.OnClickListener { _, _ ->
                setEmailCodeSending(false)
            })
            .setPositiveButton("验证并发送", null)
            .setOnCancelListener {
                setEmailCodeSending(false)
            }
            .create()
        // The dialog's buttons exist only once it is shown, so the click handler is attached here.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Duration runs from the first to the last sample; with fewer than two samples it
                // is 0 and the check below rejects it.
                val traceDuration = if (dragTrace.size >= 2) {
                    dragTrace.last().timestamp - dragTrace.first().timestamp
                } else {
                    0L
                }
                // A drag needs at least three samples spanning 150 ms; three samples over 100 ms
                // are rejected with a prompt to drag the slider.
                if (dragTrace.size < 3 || traceDuration < MIN_SLIDER_DRAG_MILLIS) {
                    ToastUtils.showToast(this, "请按住滑块拖动完成拼图")
                    return@setOnClickListener
                }
                // Both buttons are disabled and the dialog is made non-cancelable, so the cancel
                // listener cannot reset the sending state while verification runs.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = false
                dialog.setCancelable(false)
                verifyRegistrationSlider(
                    email = email,
                    challenge = challenge,
                    x = seekBar.progress,
                    trace = dragTrace.toList(),
                    dialog = dialog
                )
            }
        }
        dialog.show()
    }

    /**
     * Sends the captcha id, email, final slider position and trace, and dismisses the dialog on
     * every outcome. Only a non-empty ticket continues the chain into sendRegistrationEmailCode.
     */
    private fun verifyRegistrationSlider(
        email: String,
        challenge: RegistrationSliderChallengeResponse,
        x: Int,
        trace: List<RegistrationSliderTracePoint>,
        dialog: AlertDialog
    ) {
        lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    RetrofitClient.userService.verifyRegistrationSlider(
                        RegistrationSliderVerifyRequest(
                            captchaId = challenge.captchaId,
                            email = email,
                            x = x,
                            trace = trace
                        )
                    )
                }
                val body = resp.body()
                // orEmpty turns a missing data object or ticket into an empty string, which the
                // check below treats as failure.
                val ticket = body?.data?.ticket.orEmpty()
                if (resp.raw().isSuccessful && body != null && body.code == 200 && ticket.isNotEmpty()) {
                    dialog.dismiss()
                    sendRegistrationEmailCode(email, ticket)
                    return@launch
                }
                dialog.dismiss()
                ToastUtils.showToast(this@RegisterActivity, body?.message ?: "安全验证失败，请重试")
                setEmailCodeSending(false)
            } catch (e: Exception) {
                dialog.dismiss()
                ToastUtils.showToast(this@RegisterActivity, "安全验证失败，请稍后重试")
                setEmailCodeSending(false)
            }
        }
    }

    /**
     * Requests the code with the slider ticket. On success it starts the cooldown instead of
     * calling setEmailCodeSending(false).
     */
    private fun sendRegistrationEmailCode(email: String, sliderTicket: String) {
        lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    RetrofitClient.userService.sendRegistrationEmailCode(
                        RegistrationEmailCodeRequest(
                            email = email,
                            sliderTicket = sliderTicket
                        )
                    )
                }
                val body = resp.body()
                val data = body?.data
                if (resp.raw().isSuccessful && body != null && body.code == 200 && data != null) {
                    ToastUtils.showToast(this@RegisterActivity, "邮箱验证码已发送")
                    emailCodeEdit.requestFocus()
                    // startEmailCodeCountdown clears sendingEmailCode itself, and the button stays
                    // disabled until the timer finishes.
                    startEmailCodeCountdown(data.resendAfter)
                    return@launch
                }
                ToastUtils.showToast(this@RegisterActivity, body?.message ?: "验证码发送失败")
                setEmailCodeSending(false)
            } catch (e: Exception) {
                ToastUtils.showToast(this@RegisterActivity, "验证码发送失败，请稍后重试")
                setEmailCodeSending(false)
            }
        }
    }

    private fun startEmailCodeCountdown(seconds: Long) {
        emailCodeCountdown?.cancel()
        sendingEmailCode = false
        // The server's resend delay is clamped: 10 becomes 30, 600 becomes 300 and 60 is kept.
        val totalSeconds = seconds.coerceIn(30L, 300L)
        sendEmailCodeButton.isEnabled = false
        emailCodeCountdown = object : CountDownTimer(totalSeconds * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Rounds up so the label never shows 0 early; 59,400 ms left gives (59400 + 999) /
                // 1000 = 60.
                val left = (millisUntilFinished + 999L) / 1000L
                sendEmailCodeButton.text = "${left}秒后重试"
            }

            override fun onFinish() {
                // Cleared first so the state matches the re-enable below and a new sendEmailCode
                // call is accepted.
                emailCodeCountdown = null
                sendEmailCodeButton.text = "重新获取"
                // Stays disabled if a registration is in progress. Alpha is restored here because
                // the success path left it at 0.6 from the sending state.
                sendEmailCodeButton.isEnabled = !submitting
                sendEmailCodeButton.alpha = 1f
            }
        }.start()
    }

    /**
     * Recomputes the send button from all three states and only rewrites its label when no
     * countdown owns the text.
     */
    private fun setEmailCodeSending(value: Boolean) {
        sendingEmailCode = value
        sendEmailCodeButton.isEnabled = !value && !submitting && emailCodeCountdown == null
        sendEmailCodeButton.alpha = if (value) 0.6f else 1f
        if (emailCodeCountdown == null) {
            sendEmailCodeButton.text = if (value) "发送中..." else "获取验证码"
        }
    }

    /**
     * Validates in a fixed order and stops at the first failing rule with a toast. Passwords are
     * not trimmed, while every other field is.
     */
    private fun submitRegister() {
        val uname = usernameEdit.text?.toString()?.trim() ?: ""
        val nickname = nicknameEdit.text?.toString()?.trim() ?: ""
        val email = emailEdit.text?.toString()?.trim() ?: ""
        val pass = passwordEdit.text?.toString() ?: ""
        val confirmPassword = confirmPasswordEdit.text?.toString() ?: ""
        val emailCode = emailCodeEdit.text?.toString()?.trim() ?: ""

        if (uname.length < 2 || uname.length > 20) {
            ToastUtils.showToast(this, "用户名需为 2-20 位")
            return
        }

        if (nickname.isEmpty() || nickname.length > 20) {
            ToastUtils.showToast(this, "昵称需为 1-20 位")
            return
        }

        if (pass.length < 6 || pass.length > 32) {
            ToastUtils.showToast(this, "密码长度需为 6-32 位")
            return
        }

        if (pass != confirmPassword) {
            ToastUtils.showToast(this, "两次输入的密码不一致")
            return
        }

        if (email.isEmpty()) {
            ToastUtils.showToast(this, "请输入邮箱")
            return
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ToastUtils.showToast(this, "邮箱格式不正确")
            return
        }
        if (!RegistrationEmailPolicy.isSupported(email)) {
            ToastUtils.showToast(this, "暂不支持该邮箱，请更换为QQ、网易、Gmail、微软或Yahoo邮箱")
            return
        }

        // The code must be exactly six digits with nothing before or after them.
        val emailCodePattern = Pattern.compile("^\\d{6}$")
        if (!emailCodePattern.matcher(emailCode).matches()) {
            ToastUtils.showToast(this, "请输入6位邮箱验证码")
            return
        }

        // Returns silently if the guard refuses, even though every validation has passed.
        if (!submitGuard.tryBegin()) return
        setSubmitting(true)

        // Resolved before launching, on the calling thread.
        val deviceId = resolveDeviceId()

        lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    RetrofitClient.userService.register(
                        RegisterRequest(
                            uname = uname,
                            name = nickname,
                            pass = pass,
                            email = email,
                            emailCode = emailCode,
                            deviceId = deviceId
                        )
                    )
                }
                val body = resp.body()
                // A code-200 body with null data still falls through to the failure toast.
                if (resp.raw().isSuccessful && body != null && body.code == 200) {
                    val data = body.data
                    if (data != null) {
                        AppOperationLogger.logAction(this@RegisterActivity, "register_success")
                        onRegisterSuccess(data.token)
                        return@launch
                    }
                }
                ToastUtils.showToast(this@RegisterActivity, body?.message ?: "注册失败")
                // Only failure paths reset the submitting state. The success path leaves the
                // buttons disabled while the activity finishes.
                setSubmitting(false)
            } catch (e: Exception) {
                ToastUtils.showToast(this@RegisterActivity, "注册失败: ${e.message ?: "网络异常"}")
                setSubmitting(false)
            } finally {
                // Runs on success, failure and exception alike, so the guard is always released.
                submitGuard.end()
            }
        }
    }

    /**
     * The token is saved before user info is requested. Both callbacks report success and finish
     * with RESULT_OK, so a failed user-info fetch does not fail registration; only the success
     * path stores uid and connects the notification and chat sockets.
     */
    private fun onRegisterSuccess(token: String) {
        val prefs = getSharedPreferences("user", Context.MODE_PRIVATE)
        prefs.edit().putString("token", token).apply()

        network.getUserInfo(
            forceRefresh = false,
            onSuccess = { user ->
                user.uid?.let { uid ->
                    prefs.edit().putInt("uid", uid).apply()
                }
                NotificationSocketManager.connectNow(applicationContext)
                ChatSocketManager.connectNow(applicationContext)

                ToastUtils.showToast(this, "注册成功")
                setResult(Activity.RESULT_OK)
                finish()
            },
            onError = { _ ->
                ToastUtils.showToast(this, "注册成功")
                setResult(Activity.RESULT_OK)
                finish()
            }
        )
    }

    /**
     * Prefer ANDROID_ID when available; otherwise fall back to a persisted random UUID.
     */
    private fun resolveDeviceId(): String {
        // A failure reading the setting is treated the same as having no value.
        val androidId = try {
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Exception) {
            null
        }
        // A blank value, or this one specific value, is not used and falls through to the stored
        // id.
        if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c") {
            return androidId
        }

        // The fallback id is kept in the "device" preferences, so later calls return the same
        // value: a random UUID as 32 hex characters with the hyphens removed.
        val prefs: SharedPreferences = getSharedPreferences("device", Context.MODE_PRIVATE)
        val cached = prefs.getString("device_id", null)
        if (!cached.isNullOrBlank()) return cached

        val generated = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString("device_id", generated).apply()
        return generated
    }

    /**
     * Locks or unlocks the form for a submission. The send button also honours the code-sending
     * flag and any running countdown.
     */
    private fun setSubmitting(value: Boolean) {
        submitting = value
        registerButton.isEnabled = !value
        registerButton.alpha = if (value) 0.6f else 1f
        sendEmailCodeButton.isEnabled = !value && !sendingEmailCode && emailCodeCountdown == null
        loadingText.visibility = if (value) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        // Cancelled so onTick and onFinish do not touch views after the activity is destroyed.
        emailCodeCountdown?.cancel()
        emailCodeCountdown = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // System back is refused while submitting, matching the two back controls.
        if (submitting) {
            ToastUtils.showToast(this, "注册中，请稍候")
            return
        }
        super.onBackPressed()
    }

    /**
     * Any decode exception becomes null, and a null from BitmapFactory also passes through as
     * null; showRegistrationSlider rejects either case.
     */
    private fun decodeBase64Png(value: String): Bitmap? = runCatching {
        val bytes = Base64.decode(value, Base64.DEFAULT)
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }.getOrNull()

    companion object {
        // Caps the trace sent for verification, and sets the minimum time between the first and
        // last drag samples.
        private const val MAX_SLIDER_TRACE_POINTS = 128
        private const val MIN_SLIDER_DRAG_MILLIS = 150L
    }
}
