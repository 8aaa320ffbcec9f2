/*
 * A settings screen where the user picks a theme mode, a refresh-rate mode and a Chinese script
 * mode. It also opens the update log and privacy policy, uploads operation logs by hand, and logs
 * out. onCreate attaches one listener to each radio group, and onResume re-reads every stored mode
 * through the update methods. Those methods check the matching button while a guard flag is
 * raised, so the listener does not apply the mode a second time. A user's choice goes through an
 * apply method that stores the mode and then redraws the group; script changes and logout first
 * pass through the shared confirm dialog.
 */
package com.melvidex.bilinovel.User

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.melvidex.bilinovel.BiliNovelApplication
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.http.NetworkRequestUtil
import com.melvidex.bilinovel.logging.AppOperationLogger
import com.melvidex.bilinovel.utlis.ChineseConverter
import com.melvidex.bilinovel.utlis.ChineseMode
import com.melvidex.bilinovel.utlis.HighRefreshRateHelper
import com.melvidex.bilinovel.utlis.LanguageMaterialDialogBuilder
import com.melvidex.bilinovel.utlis.RefreshRateMode
import com.melvidex.bilinovel.utlis.ThemeMode
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import com.melvidex.bilinovel.utlis.applyStatusBarInsetToTopBar
import com.melvidex.bilinovel.utlis.clearVersionCheck
import com.melvidex.bilinovel.utlis.setupVersionCheck

class SystemSettingActivity : AppCompatActivity() {

    private lateinit var network: NetworkRequestUtil
    private lateinit var themeRadioGroup: RadioGroup
    private lateinit var themeSummary: TextView
    private lateinit var refreshRateRadioGroup: RadioGroup
    private lateinit var refreshRateSummary: TextView
    private lateinit var convertRadioGroup: RadioGroup

    // Set while a selection is checked from code, so the change listeners ignore it
    private var isApplyingThemeSelection = false
    private var isApplyingRefreshRateSelection = false
    private var isApplyingConvertSelection = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The bars are colored from the current effective theme before the layout is set;
        // applyThemeMode repeats this after the mode changes.
        applySettingSystemBars()
        // Only performLogout uses this request helper.
        network = NetworkRequestUtil(lifecycleScope, this)
        setContentView(R.layout.activity_system_setting)

        val toolbar = findViewById<View>(R.id.systemSettingToolbar)
        applyStatusBarInsetToTopBar(toolbar)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }

        themeRadioGroup = findViewById(R.id.themeRadioGroup)
        themeSummary = findViewById(R.id.tvThemeSummary)
        // The setup methods only attach listeners; the stored modes are checked later in onResume,
        // after the listeners and their guards are in place.
        setupThemeOptions()

        refreshRateRadioGroup = findViewById(R.id.refreshRateRadioGroup)
        refreshRateSummary = findViewById(R.id.tvRefreshRateSummary)
        setupRefreshRateOptions()

        convertRadioGroup = findViewById(R.id.convertRadioGroup)
        setupConvertOptions()

        findViewById<View>(R.id.rowUpdateLog).setOnClickListener {
            startActivity(Intent(this, UpdateLogActivity::class.java))
        }

        findViewById<View>(R.id.rowPrivacyPolicy).setOnClickListener {
            startActivity(Intent(this, PrivacyPolicyActivity::class.java))
        }

        findViewById<View>(R.id.rowUploadOperationLog).setOnClickListener {
            // When the token check fails, nothing is logged and nothing is uploaded.
            if (!TokenUtils.checkTokenAndPrompt(this)) return@setOnClickListener
            AppOperationLogger.logAction(this, "manual_upload_operation_log")
            ToastUtils.showToast(this, "正在上传操作日志...")
            // The success flag passed back is ignored, and the returned message is shown either
            // way.
            AppOperationLogger.uploadLogs(this, lifecycleScope, "manual") { _, message ->
                ToastUtils.showToast(this, message)
            }
        }

        findViewById<TextView>(R.id.btnLogout).setOnClickListener {
            showSettingConfirmDialog(
                title = "确认退出",
                message = "退出后需要重新登录，是否继续？",
                confirmText = "退出登录",
                onConfirm = { performLogout() }
            )
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with setupVersionCheck in onResume, so the check runs only while the screen is in
        // front.
        clearVersionCheck()
    }

    override fun onResume() {
        super.onResume()
        setupVersionCheck()
        // The modes are re-read on every resume, so a mode stored while this screen was hidden is
        // shown on return.
        updateThemeSelection()
        updateRefreshRateSelection()
        updateConvertSelection()
    }

    private fun setupThemeOptions() {
        themeRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            if (isApplyingThemeSelection) return@setOnCheckedChangeListener
            when (checkedId) {
                R.id.rbLight -> applyThemeMode(ThemeMode.LIGHT)
                R.id.rbDark -> applyThemeMode(ThemeMode.DARK)
                R.id.rbSystem -> applyThemeMode(ThemeMode.SYSTEM)
                // Custom cannot be chosen here. Tapping it shows a hint when the reader is not
                // customized, then puts the check back on the stored mode; for example, with LIGHT
                // stored, the check returns to rbLight.
                R.id.rbCustom -> {
                    if (!ThemeUtils.isReaderCustomized(this)) {
                        ToastUtils.showToast(this, "在阅读页修改字体色或背景后会自动进入自定义模式")
                    }
                    updateThemeSelection()
                }
            }
        }
    }

    private fun updateThemeSelection() {
        isApplyingThemeSelection = true
        val mode = ThemeUtils.getSettingsThemeMode(this)
        // RadioGroup.check fires the change listener when the checked id changes; the flag raised
        // above makes that listener return at once.
        themeRadioGroup.check(
            when (mode) {
                ThemeMode.LIGHT -> R.id.rbLight
                ThemeMode.DARK -> R.id.rbDark
                ThemeMode.SYSTEM -> R.id.rbSystem
                ThemeMode.CUSTOM -> R.id.rbCustom
            }
        )
        themeSummary.text = when (mode) {
            ThemeMode.LIGHT -> "阅读器将使用浅色默认背景和深色文字"
            ThemeMode.DARK -> "阅读器将使用深色默认背景和浅色文字"
            ThemeMode.SYSTEM -> "应用和阅读器会跟随系统深浅色"
            ThemeMode.CUSTOM -> "阅读页已使用自定义字体色、背景色或背景图片"
        }
        isApplyingThemeSelection = false
    }

    private fun applyThemeMode(mode: ThemeMode) {
        // Steps run in order: store the mode, recolor the bars for the new effective mode, then
        // redraw the check and summary.
        ThemeUtils.setThemeMode(this, mode)
        applySettingSystemBars()
        updateThemeSelection()
    }

    private fun applySettingSystemBars() {
        applyOpaqueSystemBars(
            statusBarColor = ContextCompat.getColor(this, R.color.app_background),
            lightStatusBar = !ThemeUtils.isEffectiveDarkMode(this)
        )
    }

    private fun setupRefreshRateOptions() {
        refreshRateRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            if (isApplyingRefreshRateSelection) return@setOnCheckedChangeListener
            when (checkedId) {
                R.id.rbHighRefresh -> applyRefreshRateMode(RefreshRateMode.HIGH)
                R.id.rbRefreshSystem -> applyRefreshRateMode(RefreshRateMode.SYSTEM)
            }
        }
    }

    private fun updateRefreshRateSelection() {
        // This uses the same guard pattern as the theme group, so checking from code does not
        // store the mode again.
        isApplyingRefreshRateSelection = true
        val mode = HighRefreshRateHelper.getMode(this)
        refreshRateRadioGroup.check(
            when (mode) {
                RefreshRateMode.HIGH -> R.id.rbHighRefresh
                RefreshRateMode.SYSTEM -> R.id.rbRefreshSystem
            }
        )
        refreshRateSummary.text = when (mode) {
            RefreshRateMode.HIGH -> "全局优先请求 120Hz，设备不支持时自动降到可用刷新率"
            RefreshRateMode.SYSTEM -> "不主动指定刷新率，由系统自行分配"
        }
        isApplyingRefreshRateSelection = false
    }

    private fun applyRefreshRateMode(mode: RefreshRateMode) {
        // Refresh-rate changes need no confirmation or restart; the mode is stored and the summary
        // redrawn.
        HighRefreshRateHelper.setMode(this, mode)
        updateRefreshRateSelection()
    }

    private fun setupConvertOptions() {
        convertRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            if (isApplyingConvertSelection) return@setOnCheckedChangeListener
            when (checkedId) {
                R.id.rbSimplified -> applyConvertMode(ChineseMode.SIMPLIFIED)
                R.id.rbTraditional -> applyConvertMode(ChineseMode.TRADITIONAL)
                R.id.rbTraditionalTw -> applyConvertMode(ChineseMode.TRADITIONAL_TW)
            }
        }
    }

    private fun updateConvertSelection() {
        isApplyingConvertSelection = true
        val mode = ChineseConverter.getMode(this)
        convertRadioGroup.check(
            when (mode) {
                ChineseMode.TRADITIONAL -> R.id.rbTraditional
                ChineseMode.TRADITIONAL_TW -> R.id.rbTraditionalTw
                else -> R.id.rbSimplified
            }
        )
        isApplyingConvertSelection = false
    }

    private fun applyConvertMode(mode: ChineseMode) {
        // Selecting the script mode that is already stored opens no dialog.
        if (ChineseConverter.getMode(this) == mode) return
        val modeLabel = when (mode) {
            ChineseMode.SIMPLIFIED -> "简体"
            ChineseMode.TRADITIONAL -> "繁体"
            ChineseMode.TRADITIONAL_TW -> "繁体（台湾用语）"
        }
        // While the dialog is open, the group already shows the new choice. Cancelling restores
        // the stored mode, and confirming stores the new mode before the restart.
        showSettingConfirmDialog(
            title = "切换为$modeLabel",
            message = "切换后应用将重启，并重新加载全站文字与小说正文。",
            confirmText = "重启切换",
            onCancel = { updateConvertSelection() },
            onConfirm = {
                ChineseConverter.setMode(this, mode)
                BiliNovelApplication.restartApp(this)
            }
        )
    }

    /**
     * Builds and shows the confirm dialog used for both logout and script changes. onCancel does
     * nothing by default, which is how logout calls it.
     */
    private fun showSettingConfirmDialog(
        title: String,
        message: String,
        confirmText: String,
        onCancel: () -> Unit = {},
        onConfirm: () -> Unit
    ) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_setting_confirm, null)
        val dialog = LanguageMaterialDialogBuilder(this)
            .setView(dialogView)
            .create()
        dialogView.findViewById<TextView>(R.id.tvSettingConfirmTitle).text = title
        dialogView.findViewById<TextView>(R.id.tvSettingConfirmMessage).text = message
        dialogView.findViewById<TextView>(R.id.btnSettingConfirmConfirm).text = confirmText
        dialogView.findViewById<View>(R.id.btnSettingConfirmCancel).setOnClickListener {
            // The dialog is dismissed before the callback runs, so a restart or finish starts from
            // a closed dialog.
            dialog.dismiss()
            onCancel()
        }
        dialogView.findViewById<View>(R.id.btnSettingConfirmConfirm).setOnClickListener {
            dialog.dismiss()
            onConfirm()
        }
        // Covers the back key and touches outside the dialog. Per Android's Dialog API, dismiss()
        // does not call this listener, so confirming never runs onCancel.
        dialog.setOnCancelListener {
            onCancel()
        }
        dialog.show()
        // The window exists only after show(). Its transparent background leaves the layout's own
        // shape visible, and the width is 86% of the screen: 1080 px gives 928 px.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.86f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun performLogout() {
        // Every outcome ends in logoutAndFinish, so the local login state is cleared even when the
        // server call fails. On error, the error's message is shown first, followed by a generic
        // notice.
        network.logout(
            onSuccess = { msg -> logoutAndFinish(msg) },
            onError = { e ->
                e.message?.let { ToastUtils.showToast(this, it) }
                logoutAndFinish("已退出登录")
            },
            onUnauthorized = {
                logoutAndFinish("登录状态已失效，请重新登录")
            }
        )
    }

    private fun logoutAndFinish(message: String?) {
        TokenUtils.clearLoginState(this)
        message?.let { ToastUtils.showToast(this, it) }
        // RESULT_OK tells the calling screen that the login state was cleared.
        setResult(Activity.RESULT_OK)
        finish()
    }
}
