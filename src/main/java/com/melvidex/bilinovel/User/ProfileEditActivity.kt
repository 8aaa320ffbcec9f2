/*
 * Edits the user's profile fields and email. createIntent packs a UserEntity into extras; onCreate
 * writes them back into the text fields and sex toggle and adds a ProfileEmailView built from the
 * email extras. saveProfile first checks the email view, then takes submitGuard, normalizes and
 * validates the form with UserProfileFormValidator, and sends it through NetworkRequestUtil. The
 * guard and the disabled save button are released on validation failure, network error and session
 * expiry. On success the activity finishes with RESULT_OK.
 */
package com.melvidex.bilinovel.User

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.melvidex.bilinovel.AppResources
import com.melvidex.bilinovel.User.Entity.UserEntity
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.http.Service.UserProfileUpdateRequest
import com.melvidex.bilinovel.utlis.SubmitThrottle
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.applyNavigationBarInsetToBottomMargin
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import com.melvidex.bilinovel.utlis.applyStatusBarInsetToTopBar
import com.melvidex.bilinovel.utlis.clearVersionCheck
import com.melvidex.bilinovel.utlis.setupVersionCheck

class ProfileEditActivity : AppCompatActivity() {
    /**
     * Created in onCreate on lifecycleScope, so saveProfile can only run after onCreate has
     * finished.
     */
    private lateinit var network: NetworkRequestUtil
    private lateinit var profileEmail: ProfileEmailView
    /**
     * Stays held from a successful tryBegin until end. Every non-success exit in saveProfile calls
     * end; a new exit path that skipped it would leave later taps returning early.
     */
    private val submitGuard = SubmitThrottle.Guard()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // True when the effective theme is not dark, and passed as both light-bar flags.
        val isDarkMode = !ThemeUtils.isEffectiveDarkMode(this)
        applyOpaqueSystemBars(
            statusBarColor = ContextCompat.getColor(this, AppResources.color.profile_surface),
            navigationBarColor = ContextCompat.getColor(this, AppResources.color.profile_page_background),
            lightStatusBar = isDarkMode,
            lightNavigationBar = isDarkMode
        )
        setContentView(AppResources.layout.activity_profile_edit)
        // Pads the toolbar below the status bar and lifts the save button above the navigation
        // bar.
        applyStatusBarInsetToTopBar(findViewById(AppResources.id.profileEditToolbar))
        applyNavigationBarInsetToBottomMargin(findViewById(AppResources.id.btnSaveProfile))
        network = NetworkRequestUtil(lifecycleScope, this)

        findViewById<MaterialToolbar>(AppResources.id.profileEditToolbar).setNavigationOnClickListener { finish() }
        findViewById<MaterialButton>(AppResources.id.btnSaveProfile).setOnClickListener { saveProfile() }
        bindInitialValues()
        // onChanged ignores both arguments and only sets RESULT_OK. The caller therefore gets
        // RESULT_OK after an email change even if the other fields are never saved.
        profileEmail = ProfileEmailView(
            host = this,
            initialEmail = intent.getStringExtra(EXTRA_EMAIL).orEmpty(),
            initiallyVerified = intent.getBooleanExtra(EXTRA_EMAIL_VERIFIED, false),
            onChanged = { _, _ -> setResult(RESULT_OK) }
        )
        findViewById<LinearLayout>(AppResources.id.profileEmailContainer).addView(profileEmail)
    }

    private fun bindInitialValues() {
        findViewById<TextInputEditText>(AppResources.id.etProfileName).setText(intent.getStringExtra(EXTRA_NAME).orEmpty())
        findViewById<TextInputEditText>(AppResources.id.etProfileQq).setText(intent.getStringExtra(EXTRA_QQ).orEmpty())
        findViewById<TextInputEditText>(AppResources.id.etProfileUrl).setText(intent.getStringExtra(EXTRA_URL).orEmpty())
        findViewById<TextInputEditText>(AppResources.id.etProfileSign).setText(intent.getStringExtra(EXTRA_SIGN).orEmpty())
        findViewById<TextInputEditText>(AppResources.id.etProfileIntro).setText(intent.getStringExtra(EXTRA_INTRO).orEmpty())
        // Any code other than 1 or 2 selects the private button. For example, an extra of 5
        // selects btnSexPrivate.
        findViewById<MaterialButtonToggleGroup>(AppResources.id.toggleProfileSex).check(
            when (intent.getIntExtra(EXTRA_SEX, SEX_PRIVATE)) {
                SEX_MALE -> AppResources.id.btnSexMale
                SEX_FEMALE -> AppResources.id.btnSexFemale
                else -> AppResources.id.btnSexPrivate
            }
        )
    }

    private fun saveProfile() {
        // Runs before tryBegin, so a rejected email never takes the guard.
        profileEmail.validateBeforeProfileSave()?.let { message ->
            ToastUtils.showToast(this, message)
            return
        }
        if (!submitGuard.tryBegin()) return
        // Clears the last name error before this attempt's validation.
        findViewById<TextInputLayout>(AppResources.id.layoutProfileName).error = null
        // The request below is built from these normalized values, not the raw field text.
        val form = UserProfileFormValidator.normalize(
            name = textOf(AppResources.id.etProfileName),
            sex = selectedSex(),
            qq = textOf(AppResources.id.etProfileQq),
            url = textOf(AppResources.id.etProfileUrl),
            sign = textOf(AppResources.id.etProfileSign),
            intro = textOf(AppResources.id.etProfileIntro)
        )
        UserProfileFormValidator.validate(form)?.let { message ->
            if (message.contains("昵称")) {
                findViewById<TextInputLayout>(AppResources.id.layoutProfileName).error = message
            }
            ToastUtils.showToast(this, message)
            submitGuard.end()
            return
        }
        setSaving(true)
        // onSuccess leaves the button disabled and the guard held because the activity finishes.
        // onSessionExpired releases both before finishing. onError releases both so the user can
        // retry, falling back to a fixed message when the error has none.
        network.updateUserProfile(
            request = UserProfileUpdateRequest(
                name = form.name,
                sex = form.sex,
                qq = form.qq,
                url = form.url,
                sign = form.sign,
                intro = form.intro
            ),
            onSuccess = { user ->
                ToastUtils.showToast(this, "资料修改成功")
                setResult(RESULT_OK)
                finish()
            },
            onSessionExpired = {
                setSaving(false)
                submitGuard.end()
                ToastUtils.showToast(this, "登录状态已失效，请重新登录")
                finish()
            },
            onError = { error ->
                setSaving(false)
                submitGuard.end()
                ToastUtils.showToast(this, error.message ?: "资料保存失败，请稍后重试")
            }
        )
    }

    private fun selectedSex(): Int {
        // With no button checked, the id matches neither case and maps to SEX_PRIVATE.
        val checkedId = findViewById<MaterialButtonToggleGroup>(AppResources.id.toggleProfileSex).checkedButtonId
        return when (checkedId) {
            AppResources.id.btnSexMale -> SEX_MALE
            AppResources.id.btnSexFemale -> SEX_FEMALE
            else -> SEX_PRIVATE
        }
    }

    private fun setSaving(saving: Boolean) {
        findViewById<MaterialButton>(AppResources.id.btnSaveProfile).apply {
            isEnabled = !saving
            text = if (saving) "保存中…" else "保存修改"
        }
    }

    /**
     * A null Editable becomes an empty string.
     */
    private fun textOf(id: Int): String =
        findViewById<TextInputEditText>(id).text?.toString().orEmpty()

    override fun onPause() {
        super.onPause()
        clearVersionCheck()
    }

    override fun onResume() {
        super.onResume()
        setupVersionCheck()
    }

    companion object {
        private const val EXTRA_NAME = "profile_name"
        private const val EXTRA_SEX = "profile_sex"
        private const val EXTRA_QQ = "profile_qq"
        private const val EXTRA_URL = "profile_url"
        private const val EXTRA_SIGN = "profile_sign"
        private const val EXTRA_INTRO = "profile_intro"
        private const val EXTRA_EMAIL = "profile_email"
        private const val EXTRA_EMAIL_VERIFIED = "profile_email_verified"
        /**
         * Codes shared by the extra, the toggle mapping and the request. 0 is also the default
         * when the extra or user.sex is missing.
         */
        private const val SEX_PRIVATE = 0
        private const val SEX_MALE = 1
        private const val SEX_FEMALE = 2

        /**
         * Null user fields become empty strings and a null sex becomes SEX_PRIVATE, so
         * bindInitialValues never reads a missing string extra.
         */
        fun createIntent(context: Context, user: UserEntity): Intent {
            return Intent(context, ProfileEditActivity::class.java)
                .putExtra(EXTRA_NAME, user.name.orEmpty())
                .putExtra(EXTRA_SEX, user.sex?.toInt() ?: SEX_PRIVATE)
                .putExtra(EXTRA_QQ, user.qq.orEmpty())
                .putExtra(EXTRA_URL, user.url.orEmpty())
                .putExtra(EXTRA_SIGN, user.sign.orEmpty())
                .putExtra(EXTRA_INTRO, user.intro.orEmpty())
                .putExtra(EXTRA_EMAIL, user.email.orEmpty())
                .putExtra(EXTRA_EMAIL_VERIFIED, isEmailVerified(user.verify))
        }
    }
}
