/*
 * Shows the account email inside a profile screen and runs a server challenge flow to verify,
 * change or unbind it. On creation it fetches the email status. The send button asks for the
 * password in a dialog and picks an action, then begin() asks the server to mail a code.
 * confirmCode() submits that code; on success it updates the stored address and verified flag and
 * reports them through onChanged. The busy flag allows one request at a time, and each coroutine's
 * finally block re-renders the controls unless the view is detached. While a password or challenge
 * is held, the window is marked secure.
 */
package com.melvidex.bilinovel.User

import android.content.DialogInterface
import android.os.CountDownTimer
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.AccountChangeChallenge
import com.melvidex.bilinovel.http.Service.AccountChangeRequest
import com.melvidex.bilinovel.utlis.AutoConvertButton
import com.melvidex.bilinovel.utlis.AutoConvertTextView
import com.melvidex.bilinovel.utlis.ChineseConverter
import com.melvidex.bilinovel.utlis.LanguageAlertDialogBuilder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.regex.Pattern

class ProfileEmailView(
    private val host: AppCompatActivity,
    initialEmail: String,
    initiallyVerified: Boolean,
    private val onChanged: (email: String, verified: Boolean) -> Unit
) : LinearLayout(host) {
    /**
     * Last state the server confirmed; only loadStatus and a successful confirmCode change email
     * and verified, so edits in the address field stay pending until then.
     */
    private var email = initialEmail
    private var verified = initiallyVerified
    /**
     * True only when the server reports the flow as available with emailFlowVersion at least 3;
     * while false, sending and editing are disabled.
     */
    private var available = false
    /**
     * Set while a request is in flight; every entry point returns early on it, so at most one
     * request runs at a time.
     */
    private var busy = false
    /**
     * Set on detach so later clicks do nothing and coroutine finally blocks skip UI updates.
     */
    private var disposed = false
    /**
     * Non-null while a code is awaited; this is what shows the code area and hides the send
     * button.
     */
    private var challenge: AccountChangeChallenge? = null
    /**
     * Captured when the password dialog is confirmed and reused unchanged by resend and confirm;
     * clearChallenge empties all three.
     */
    private var action = ""
    private var target = ""
    private var password = ""
    /**
     * Deadlines on the elapsedRealtime clock in milliseconds; zero means no pending wait or
     * expiry.
     */
    private var resendAt = 0L
    private var expiresAt = 0L
    /**
     * True only if secure() added FLAG_SECURE itself, so a flag set by anyone else is never
     * removed here.
     */
    private var ownsSecureFlag = false
    private var job: Job? = null
    private var dialog: AlertDialog? = null
    private var timer: CountDownTimer? = null

    private val address = input("邮箱地址", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 60)
    private val badge = text("").apply { textSize = 13f }
    private val send = button("") { askPassword() }
    private val code = input("输入6位验证码", InputType.TYPE_CLASS_NUMBER, 6)
    private val confirm = button("确认验证码") { confirmCode() }
    private val resend = button("重新发送") { begin() }
    /**
     * The lambda reads feedback at click time, so it is fine that feedback is declared below.
     */
    private val cancel = button("取消") { clearChallenge(); renderIdle(); feedback.text = "已取消，邮箱状态未改变" }
    private val feedback = text("").apply { textSize = 12f }
    private val retry = button("刷新邮箱状态") { loadStatus() }
    private val codeArea = LinearLayout(host).apply { orientation = VERTICAL }

    init {
        orientation = VERTICAL
        // View state is not saved; renderIdle rewrites the address from email, so no stale edit
        // can come back.
        isSaveEnabled = false
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        setBackgroundResource(R.drawable.bg_profile_field)
        setPadding(dp(14), dp(8), dp(14), dp(10))
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        addView(LinearLayout(host).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text("邮箱"), LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(badge)
        })
        addView(address, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(send, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        codeArea.addView(code, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        codeArea.addView(confirm, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        codeArea.addView(LinearLayout(host).apply {
            addView(resend, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(cancel, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        addView(codeArea)
        addView(feedback)
        addView(retry, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        address.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(value: Editable?) {
                // Hints only when idle, available and unverified, showing whether the typed
                // address matches the stored one.
                if (!busy && challenge == null && available && !verified) {
                    feedback.text = if (address.text.toString() == email) "可修改邮箱，或验证当前地址" else "新地址验证成功后保存"
                }
            }
        })
        renderIdle()
        loadStatus()
    }

    // 从服务端读取邮箱状态；服务端不可用或 emailFlowVersion 低于 3 时禁用邮箱操作。
    private fun loadStatus() {
        if (busy || disposed) return
        // Clears any challenge and marks the feature unavailable first, so every control stays
        // disabled until the server answers.
        clearChallenge(); available = false; busy = true; updateControls()
        feedback.text = "正在读取邮箱状态…"; retry.visibility = View.GONE
        job = host.lifecycleScope.launch {
            try {
                val response = RetrofitClient.userService.accountSecurityStatus()
                val body = response.body()
                val state = body?.data
                if (response.isSuccessful && body?.code == 200 && state != null) {
                    email = state.email
                    verified = state.emailVerified
                    // Both conditions must hold, e.g. available=true with version 2 still leaves
                    // the flow disabled.
                    available = state.available && state.emailFlowVersion >= 3
                    onChanged(email, verified)
                    feedback.text = when {
                        state.emailFlowVersion < 3 -> "邮箱功能需更新服务端，请稍后再试"
                        !state.available -> "邮箱操作暂不可用，请稍后再试"
                        verified -> "修改邮箱前，请先完成解绑"
                        else -> "可修改邮箱，或验证当前地址"
                    }
                } else {
                    feedback.text = body?.message ?: "邮箱状态读取失败，请刷新重试"
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the job on detach is not reported as a network
                // failure.
                throw error
            } catch (error: Exception) {
                feedback.text = "邮箱状态读取失败，请检查网络后重试"
            } finally {
                busy = false
                // Retry appears only when the flow ended up unavailable, whether the load failed
                // or the server disabled it.
                if (!disposed) { renderIdle(); retry.visibility = if (available) View.GONE else View.VISIBLE }
            }
        }
    }

    private fun renderIdle() {
        address.setText(email)
        badge.text = if (verified) "已验证" else "需验证"
        badge.setTextColor(ContextCompat.getColor(context, if (verified) R.color.author_success else R.color.orange_500))
        updateControls()
    }

    // 已验证时发起解绑；否则按地址是否变化发起验证或改绑。确认前不修改 email 与 verified。
    private fun askPassword() {
        // Also blocked until resendAt passes, matching the countdown shown on the send button.
        if (busy || !available || disposed || SystemClock.elapsedRealtime() < resendAt) return
        val pendingAddress = address.text.toString().trim()
        // Format is checked only for verify or change; unbind targets the stored email, so the
        // field is ignored.
        if (!verified && !Patterns.EMAIL_ADDRESS.matcher(pendingAddress).matches()) {
            address.error = ChineseConverter.convert("请输入有效的邮箱地址"); return
        }
        val input = input("当前密码", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, 128)
        val field = LinearLayout(host).apply { setPadding(dp(24), 0, dp(24), 0); addView(input, LayoutParams(-1, -2)) }
        val current = LanguageAlertDialogBuilder(host)
            .setTitle(if (verified) "发送解绑邮件" else "发送验证邮件")
            .setMessage("请输入当前密码确认是本人操作。完成后保持登录。")
            .setView(field)
            .setNegativeButton("取消", null)
            .setPositiveButton("发送", null)
            .create()
        dialog = current
        // Dismissal wipes the typed password. The secure flag is kept if begin() has already set
        // busy, which happens before dismiss() below.
        current.setOnDismissListener {
            input.text.clear()
            dialog = null
            if (challenge == null && !busy) secure(false)
        }
        // The dialog has its own window, so it needs FLAG_SECURE separately from the host window.
        secure(true); current.show(); current.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Buttons exist only after show(). Replacing the listener keeps the dialog open when the
        // password is empty.
        current.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener body@{
            if (input.text.isNullOrEmpty()) { input.error = ChineseConverter.convert("请输入当前密码"); return@body }
            password = input.text.toString(); action = if (verified) "unbind_email" else if (pendingAddress.equals(email, ignoreCase = true)) "verify_email" else "change_email"; target = if (verified) email else pendingAddress
            begin(); current.dismiss()
        }
    }

    private fun begin() {
        // Needs the password kept from the dialog, so resend works only while a challenge or a
        // prior attempt still holds it.
        if (busy || disposed || password.isEmpty() || SystemClock.elapsedRealtime() < resendAt) return
        busy = true; updateControls(); feedback.text = "正在发送邮件…"
        job = host.lifecycleScope.launch {
            try {
                val response = RetrofitClient.userService.beginAccountChange(AccountChangeRequest(action, password, target))
                val body = response.body(); val data = body?.data
                // Exactly one of the two codes must be required, because the form has a single
                // code field that fills only one of them.
                if (response.isSuccessful && body?.code == 200 && data != null && data.oldEmailRequired xor data.newEmailRequired) {
                    challenge = data; code.text.clear(); secure(true)
                    val now = SystemClock.elapsedRealtime()
                    // resendAfter is clamped to 0–600 s, e.g. 60 → now + 60000 ms. expiresIn is
                    // clamped to 1–600 s, which fits the timer's 601 s run.
                    resendAt = now + data.resendAfter.coerceIn(0L, 600L) * 1000L
                    val validFor = data.expiresIn.coerceIn(1L, 600L)
                    expiresAt = now + validFor * 1000L
                    startTimer()
                    // Validity is shown in minutes when it divides evenly, e.g. 300 → 5 minutes,
                    // and in seconds otherwise, e.g. 90.
                    feedback.text = "验证码已发送至" + (if (data.newEmailRequired) data.newEmail else data.oldEmail) + "，" + (if (validFor % 60L == 0L) "${validFor / 60L}分钟" else "${validFor}秒") + "内有效"
                } else feedback.text = body?.message ?: "邮件发送失败，请稍后重试"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                feedback.text = "邮件发送未确认，请稍后重试"
            } finally {
                busy = false
                if (!disposed) {
                    // 没有挑战时立即清除当前密码并撤销安全标志。
                    if (challenge == null) { password = ""; secure(false) }
                    updateControls()
                }
            }
        }
    }

    private fun confirmCode() {
        val active = challenge ?: return
        if (busy || disposed) return
        val value = code.text.toString().trim()
        // matches() checks the whole string, so exactly six ASCII digits are required.
        if (!Pattern.compile("[0-9]{6}").matcher(value).matches()) { code.error = ChineseConverter.convert("请输入邮件中的6位验证码"); return }
        // Expiry is checked locally first, so a code known to be stale is never sent.
        if (SystemClock.elapsedRealtime() >= expiresAt) { clearChallenge(); renderIdle(); feedback.text = "验证码已过期，请重新发送"; return }
        busy = true; updateControls(); feedback.text = "正在验证…"
        val request = AccountChangeRequest(
            action, password, target, active.challengeId,
            if (active.oldEmailRequired) value else null,
            if (active.newEmailRequired) value else null
        )
        job = host.lifecycleScope.launch {
            try {
                val response = RetrofitClient.userService.confirmAccountChange(request)
                val body = response.body()
                // requireLogin must be explicitly false; a null data or null field counts as
                // failure.
                if (response.isSuccessful && body?.code == 200 && body.data?.requireLogin == false) {
                    val unbind = action == "unbind_email"
                    // Only a change replaces the address, stored lowercase in the root locale;
                    // verify and unbind keep the current one.
                    if (action == "change_email") email = target.lowercase(Locale.ROOT)
                    verified = !unbind
                    stopCountdown()
                    clearChallenge()
                    onChanged(email, verified)
                    renderIdle(); feedback.text = if (unbind) "已解绑，地址保留，现在可以修改或重新验证" else "邮箱验证成功"
                } else feedback.text = body?.message ?: "验证码未通过，请检查后重试"
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // 结果未知：清除挑战、禁用邮箱操作，并要求先刷新邮箱状态。
                clearChallenge(); available = false; renderIdle(); retry.visibility = View.VISIBLE
                feedback.text = "未能确认结果，请刷新邮箱状态后再操作"
            } finally {
                busy = false
                if (!disposed) updateControls()
            }
        }
    }

    // 丢弃当前挑战及其密码、动作和目标地址。
    private fun clearChallenge() {
        challenge = null; password = ""; action = ""; target = ""
        code.text.clear(); secure(false)
    }

    // 返回阻止保存资料的提示；无阻碍时返回 null。
    fun validateBeforeProfileSave(): String? = when {
        busy -> "邮箱操作进行中，请稍候再保存资料"
        challenge != null -> "请先完成或取消邮箱验证，再保存资料"
        address.text.toString().trim() != email -> "请先验证修改后的邮箱，或恢复原邮箱地址"
        else -> null
    }

    private fun startTimer() {
        timer?.cancel()
        // The timer lasts 601 s to outlive the longest clamped expiry. Ticks ignore its remaining
        // time and read elapsedRealtime instead.
        timer = object : CountDownTimer(601_000L, 1_000L) {
            override fun onTick(ignored: Long) {
                // Expiry is skipped while a request runs, so an in-flight confirm is not cleared
                // under it.
                if (challenge != null && !busy && SystemClock.elapsedRealtime() >= expiresAt) {
                    clearChallenge(); renderIdle(); feedback.text = "验证码已过期，请重新发送"
                }
                updateControls()
            }
            override fun onFinish() { updateControls() }
        }.apply { start() }
    }

    /**
     * Zeroing resendAt makes updateControls compute no wait, so the send buttons re-enable at
     * once.
     */
    private fun stopCountdown() { timer?.cancel(); timer = null; resendAt = 0; expiresAt = 0 }

    private fun updateControls() {
        // Rounds the remaining wait up to whole seconds, e.g. 1500 ms → (1500+999)/1000 = 2, while
        // -500 ms gives 0.
        val wait = ((resendAt - SystemClock.elapsedRealtime() + 999L) / 1000L).coerceAtLeast(0L)
        val hasChallenge = challenge != null
        // The address is editable only when idle, available, unverified and not awaiting a code.
        address.isEnabled = available && !verified && !hasChallenge && !busy
        send.text = (if (verified) "发解绑邮件" else "发验证邮件") + if (wait > 0) "（${wait}秒）" else ""
        send.visibility = if (hasChallenge) View.GONE else View.VISIBLE
        send.isEnabled = available && !busy && wait == 0L
        codeArea.visibility = if (hasChallenge) View.VISIBLE else View.GONE
        code.isEnabled = !busy; confirm.isEnabled = !busy && hasChallenge; cancel.isEnabled = !busy
        resend.isEnabled = !busy && wait == 0L; resend.text = if (wait > 0) "${wait}秒后重发" else "重新发送"
        retry.isEnabled = !busy
    }

    private fun secure(enabled: Boolean) {
        // Adds the flag only if absent and records ownership; if someone else already set it,
        // nothing changes and it is never cleared here.
        if (enabled && (host.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE) == 0) {
            host.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE); ownsSecureFlag = true
        } else if (!enabled && ownsSecureFlag) {
            host.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE); ownsSecureFlag = false
        }
    }

    public override fun onDetachedFromWindow() {
        // disposed is set first so the cancelled coroutine's finally skips rendering.
        // clearChallenge runs last to wipe the password and release the secure flag.
        disposed = true; job?.cancel(); stopCountdown(); dialog?.dismiss(); clearChallenge(); super.onDetachedFromWindow()
    }

    /**
     * Adding 0.5 rounds to the nearest pixel, e.g. 14 dp at density 2.75 → 38.5 + 0.5 → 39.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
    private fun text(value: String) = AutoConvertTextView(host).apply {
        text = value
        textSize = 14f
        setTextColor(ContextCompat.getColor(context, R.color.profile_muted))
    }
    // 第三个参数为按钮样式属性的资源编号。
    private fun button(value: String, action: () -> Unit) = AutoConvertButton(host, null, androidx.appcompat.R.attr.borderlessButtonStyle).apply {
        // 48 dp minimum height gives each button a full-size touch target.
        text = value; textSize = 13f; isAllCaps = false; minHeight = dp(48); setOnClickListener { action() }
    }
    private fun input(hint: String, type: Int, maxLength: Int) = EditText(host).apply {
        this.hint = ChineseConverter.convert(hint); inputType = type; isSingleLine = true; textSize = 14f
        setTextColor(ContextCompat.getColor(context, R.color.profile_ink)); isSaveEnabled = false
        // Autofill and state saving are off, so the password and code fields are never stored or
        // offered elsewhere; the filter caps the typed length.
        importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO; filters = arrayOf(InputFilter.LengthFilter(maxLength))
    }
}
