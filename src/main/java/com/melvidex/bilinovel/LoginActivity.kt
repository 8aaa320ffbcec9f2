/*
 * Runs the login screen: it plays an entrance animation, fetches an optional login announcement,
 * and sends the account and password through NetworkRequestUtil. A returned token is saved in the
 * "user" preferences and user info is then fetched. Only while that saved token still matches does
 * the screen store the uid, connect the notification and chat sockets, and finish. Registration
 * opens only after RegistrationEntryGate allows it, and password recovery can hand back an email
 * that refills the account field. The login button and the loading text are switched together:
 * disabled and shown on submit, reset by the failure callbacks.
 */
package com.melvidex.bilinovel

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputLayout
import com.melvidex.bilinovel.User.PasswordRecoveryActivity
import com.melvidex.bilinovel.User.PrivacyPolicyActivity
import com.melvidex.bilinovel.chat.ChatSocketManager
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.http.RegistrationEntryGate
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.AppStartupAnnouncement
import com.melvidex.bilinovel.logging.AppOperationLogger
import com.melvidex.bilinovel.notification.NotificationSocketManager
import com.melvidex.bilinovel.utlis.AnnouncementDialogUi
import com.melvidex.bilinovel.utlis.LanguageMaterialDialogBuilder
import com.melvidex.bilinovel.utlis.SystemAnnouncementPresentation
import com.melvidex.bilinovel.utlis.ToastUtils
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class LoginActivity : AppCompatActivity() {
    private lateinit var usernameEdit: EditText
    private lateinit var passwordEdit: EditText
    private lateinit var loginButton: TextView
    private lateinit var loadingText: TextView
    private var loginAnnouncementDialog: AlertDialog? = null
    /**
     * Set while a registration check is running so repeated taps do not start a second check; it
     * is cleared in that check's finally block.
     */
    private var checkingRegistration = false

    /**
     * When the registration screen returns RESULT_OK, the login screen closes as well.
     */
    private val registerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                finish()
            }
        }

    /**
     * On RESULT_OK the returned "email" extra, if present, replaces the account text; the password
     * is cleared and focused either way, so the next input goes there.
     */
    private val passwordRecoveryLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                result.data?.getStringExtra("email")?.let {
                    usernameEdit.setText(it)
                }
                passwordEdit.text.clear()
                passwordEdit.requestFocus()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before any request below, since checkLoginAnnouncement reads
        // RetrofitClient.instance right after.
        RetrofitClient.init(applicationContext)
        // These flags let the layout draw behind the now transparent status and navigation bars
        // and ask for dark bar icons.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        setContentView(AppResources.layout.activity_login)

        usernameEdit = findViewById(AppResources.id.username)
        intent.getStringExtra("prefill_account")?.let {
            usernameEdit.setText(it)
        }
        // The extra is dropped once applied, so later reads of this intent no longer see it.
        intent.removeExtra("prefill_account")
        passwordEdit = findViewById(AppResources.id.password)
        loginButton = findViewById(AppResources.id.login_button)
        loadingText = findViewById(AppResources.id.loading_text)

        // These helpers look up views by id, so they must run after setContentView.
        clearPasswordToggleRipple()
        playIntroAnimation()
        checkLoginAnnouncement()

        findViewById<TextView>(AppResources.id.privacy_policy_link).setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }
        findViewById<TextView>(AppResources.id.register).setOnClickListener { button ->
            checkRegistrationBeforeOpening(button as TextView)
        }
        findViewById<TextView>(AppResources.id.forgot_password).setOnClickListener {
            passwordRecoveryLauncher.launch(
                Intent(this, PasswordRecoveryActivity::class.java).putExtra(
                    "email",
                    usernameEdit.text.toString().trim()
                )
            )
        }
        // One helper, tied to this activity's lifecycleScope, is shared by every login tap.
        val util = NetworkRequestUtil(lifecycleScope, this)

        loginButton.setOnClickListener {
            val account = usernameEdit.text.toString()
            val password = passwordEdit.text.toString()
            // Whitespace-only input counts as empty, but non-blank values are sent untrimmed.
            if (account.isBlank() || password.isBlank()) {
                ToastUtils.showToast(this, "请输入用户名/邮箱和密码")
                return@setOnClickListener
            }

            AppOperationLogger.logAction(this, "login_submit")
            // A short press pulse: the button shrinks to 98% over 90 ms, then grows back over 120
            // ms.
            loginButton.animate().scaleX(0.98f).scaleY(0.98f).setDuration(90L)
                .withEndAction {
                    loginButton.animate().scaleX(1f).scaleY(1f).setDuration(120L).start()
                }
                .start()
            // The button stays disabled until a callback re-enables it, which blocks duplicate
            // submissions while a request is pending.
            loginButton.isEnabled = false
            loadingText.visibility = View.VISIBLE

            util.login(
                account,
                password,
                { token -> onLoginTokenReceived(util, token) },
                { e -> onLoginFailed(e) }
            )

        }
    }

    private fun onLoginTokenReceived(util: NetworkRequestUtil, token: String) {
        val preferences = getSharedPreferences("user", MODE_PRIVATE)
        // The old uid is removed before the new token is stored, so a uid from an earlier account
        // is never paired with this token.
        preferences.edit().remove("uid").putString("token", token).apply()
        util.getUserInfo(
            true,
            { user ->
                // Ignore the result when another login has replaced the token meanwhile
                if (preferences.getString("token", null) == token) {
                    // With a null uid, nothing is stored and the uid key stays removed.
                    user.uid?.let {
                        preferences.edit().putInt("uid", it).apply()
                    }
                    NotificationSocketManager.connectNow(applicationContext)
                    ChatSocketManager.connectNow(applicationContext)
                    AppOperationLogger.logAction(this, "login_success")
                    AppOperationLogger.uploadCrashLogsIfNeeded(this, lifecycleScope)
                    loadingText.visibility = View.GONE
                    loginButton.isEnabled = true
                    ToastUtils.showToast(this, "登录成功")
                    finish()
                }
            },
            { error ->
                AppOperationLogger.logAction(this, "login_failed_user_info")
                // A failure here restores the form, but the token saved above is left in place.
                loadingText.visibility = View.GONE
                loginButton.isEnabled = true
                ToastUtils.showToast(this, error.message)
            }
        )
    }

    private fun onLoginFailed(e: Throwable) {
        AppOperationLogger.logAction(this, "login_failed")
        loadingText.visibility = View.GONE
        loginButton.isEnabled = true
        ToastUtils.showToast(this, "登录失败: ${e.message}")
    }

    /**
     * The button's label is saved and replaced by a progress text, then restored once the check
     * ends.
     */
    private fun checkRegistrationBeforeOpening(button: TextView) {
        if (checkingRegistration) return
        checkingRegistration = true
        val originalText = button.text
        button.isEnabled = false
        button.text = "正在查询..."

        lifecycleScope.launch {
            try {
                val result = RegistrationEntryGate(RetrofitClient.userService).check()
                // The check suspends, so the screen may be finishing or in the background by the
                // time it returns; then neither the launch nor the toast happens.
                if (isFinishing || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    return@launch
                }
                when (result) {
                    RegistrationEntryGate.Result.Allowed -> {
                        registerLauncher.launch(Intent(this@LoginActivity, RegisterActivity::class.java))
                    }
                    is RegistrationEntryGate.Result.Blocked -> {
                        ToastUtils.showToast(this@LoginActivity, result.message)
                    }
                }
            } finally {
                // The finally block runs on success, on the early return, on exceptions and on
                // cancellation, so the flag and the button label cannot stay stuck.
                checkingRegistration = false
                button.isEnabled = true
                button.text = originalText
            }
        }
    }

    /**
     * All failures are silent. An announcement is shown only for an HTTP-successful response whose
     * body has code 200 and whose data has bid 4.
     */
    private fun checkLoginAnnouncement() {
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.instance.getLoginAnnouncement()
                if (!response.raw().isSuccessful) {
                    return@launch
                }
                val announcement = response.body()?.takeIf {
                    it.code == 200
                }?.data?.takeIf {
                    it.bid == 4
                } ?: return@launch
                showLoginAnnouncementIfNeeded(announcement)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Nothing is shown when the content is empty. A dismissal is stored as the signature under the
     * announcement's dismiss key. For example, if signature S was saved and S arrives again, the
     * dialog is skipped; a different signature shows it again.
     */
    private fun showLoginAnnouncementIfNeeded(announcement: AppStartupAnnouncement) {
        val message = SystemAnnouncementPresentation.content(announcement)
        if (message.isEmpty()) return

        val signature = SystemAnnouncementPresentation.signature(announcement, message)
        val dismissKey = "${SystemAnnouncementPresentation.dismissKey(announcement)}_signature"
        val preferences = getSharedPreferences(LOGIN_NOTICE_PREFS, MODE_PRIVATE)
        if (preferences.getString(dismissKey, null) == signature) {
            return
        }

        // Posting defers the dialog to the view's message queue, so the state is checked again
        // there because the activity may have finished or stopped meanwhile.
        window.decorView.post {
            if (isFinishing || isDestroyed || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                return@post
            }
            val dialogView = layoutInflater.inflate(
                AppResources.layout.dialog_login_password_notice,
                null
            )
            dialogView.findViewById<TextView>(AppResources.id.loginAnnouncementTitle).text =
                announcement.title?.trim()?.ifEmpty { null } ?: "登录提醒"
            dialogView.findViewById<TextView>(AppResources.id.loginAnnouncementBody).apply {
                text = message
                movementMethod = ScrollingMovementMethod.getInstance()
            }
            val dialog = LanguageMaterialDialogBuilder(this)
                .setView(dialogView)
                .create()
            // Only the confirm button records the dismissal. Closing by back or by an outside tap
            // stores nothing, so the announcement returns next time.
            dialogView.findViewById<View>(AppResources.id.btnLoginPasswordNoticeConfirm).setOnClickListener {
                preferences.edit()
                    .putString(dismissKey, signature)
                    .apply()
                dialog.dismiss()
            }
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            // The reference is kept only when AnnouncementDialogUi.show reports true; the lambda
            // passed to it clears the reference again.
            if (
                AnnouncementDialogUi.show(
                    this,
                    dialog,
                    dialogView,
                    dialogView.findViewById(AppResources.id.loginAnnouncementBody)
                ) { loginAnnouncementDialog = null }
            ) {
                loginAnnouncementDialog = dialog
            }
        }
    }

    override fun onDestroy() {
        // Dismissing here prevents the dialog's window from outliving the activity.
        loginAnnouncementDialog?.dismiss()
        loginAnnouncementDialog = null
        super.onDestroy()
    }

    /**
     * Walks the view tree recursively and clears the background of every ImageButton found.
     */
    private fun clearImageButtonBackground(view: View) {
        if (view is ImageButton) {
            view.background = null
        } else if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                clearImageButtonBackground(view.getChildAt(index))
            }
        }
    }

    private fun clearPasswordToggleRipple() {
        // Posting runs the walk after the current layout work, so buttons the TextInputLayout
        // creates, such as the password toggle, are already children when it walks them.
        findViewById<TextInputLayout>(AppResources.id.password_layout).post {
            clearImageButtonBackground(findViewById(AppResources.id.password_layout))
        }
    }

    private fun playIntroAnimation() {
        val hero = findViewById<View>(AppResources.id.loginHero)
        val card = findViewById<View>(AppResources.id.loginCard)
        // The hero and the card start transparent and shifted down 34 and 58 pixels. They fade in
        // and slide back together over 620 ms with a decelerating curve, so the card travels
        // farther than the hero.
        hero.alpha = 0f
        hero.translationY = 34f
        card.alpha = 0f
        card.translationY = 58f
        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(hero, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(hero, View.TRANSLATION_Y, 34f, 0f),
                ObjectAnimator.ofFloat(card, View.ALPHA, 0f, 1f),
                ObjectAnimator.ofFloat(card, View.TRANSLATION_Y, 58f, 0f)
            )
            duration = 620L
            interpolator = DecelerateInterpolator()
            start()
        }
    }

    companion object {
        /**
         * Preferences file that holds the signatures of dismissed login announcements.
         */
        private const val LOGIN_NOTICE_PREFS = "login_notice"
    }
}
