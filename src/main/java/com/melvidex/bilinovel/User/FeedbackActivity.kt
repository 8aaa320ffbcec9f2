/*
 * Collects user feedback: the user picks one of four sorts, then a type within that sort, enters a
 * title and content, and posts them through the user service. A second section shows a contact
 * email with copy and send-mail actions. The sort toggle listener stores the sort index and then
 * rebuilds the type buttons through bindTypeOptions, which reads that index. The type buttons'
 * labels and selectedTypeValue therefore always follow the current sort. Submission is validated
 * on the main thread, guarded against repeats, run on the IO dispatcher, and ends either by
 * finishing the screen or by reporting the error.
 */
package com.melvidex.bilinovel.User

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.melvidex.bilinovel.LoginActivity
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BaseResponse
import com.melvidex.bilinovel.http.Service.FeedbackSubmitRequest
import com.melvidex.bilinovel.http.Service.FeedbackSubmitResponse
import com.melvidex.bilinovel.utlis.SubmitThrottle
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import com.melvidex.bilinovel.utlis.applyStatusBarInsetToTopBar
import com.melvidex.bilinovel.utlis.clearVersionCheck
import com.melvidex.bilinovel.utlis.setupVersionCheck
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FeedbackActivity : AppCompatActivity() {

    /**
     * Click and toggle handlers receive the activity explicitly and ignore the view or group
     * argument.
     */
    companion object {
        const val FEEDBACK_EMAIL = "feedback@mail.example"

        @JvmStatic
        private fun submitClick(activity: FeedbackActivity, view: View) {
            activity.submitFeedback()
        }

        @JvmStatic
        private fun copyEmailClick(activity: FeedbackActivity, view: View) {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("feedback_email", FEEDBACK_EMAIL))
            ToastUtils.showToast(activity, "邮箱已复制")
        }

        @JvmStatic
        private fun sendEmailClick(activity: FeedbackActivity, view: View) {
            // ACTION_SENDTO with a mailto URI targets only apps that handle email; the subject is
            // prefilled.
            val intent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:$FEEDBACK_EMAIL")
                putExtra(Intent.EXTRA_SUBJECT, "示例阅读 App 问题反馈")
            }
            // resolveActivity returns null when no installed app can handle the intent, so
            // startActivity is never called without a handler.
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
            } else {
                ToastUtils.showToast(activity, "未找到邮件应用，请复制邮箱后手动发送")
            }
        }
        @JvmStatic
        private fun openHelpClick(activity: FeedbackActivity, view: View) {
            activity.startActivity(Intent(activity, HelpCenterActivity::class.java))
        }

        @JvmStatic
        private fun onTypeToggleChecked(activity: FeedbackActivity, group: MaterialButtonToggleGroup, checkedId: Int, isChecked: Boolean) {
            // Unchecked events also fire when another button gets checked or when bindTypeOptions
            // clears the group; skipping them leaves only the newly checked button to set the
            // value.
            if (!isChecked) return
            val index = activity.typeButtonIds.indexOf(checkedId).takeIf { it >= 0 } ?: 0
            // The value comes from the current sort's list. getOrNull yields 0 when the index
            // exceeds a three-entry list. For example, with the complaint sort (index 2),
            // btnTypeTwo gives index 1 and value 2.
            activity.selectedTypeValue = activity.typeOptions[activity.selectedSortIndex].getOrNull(index)?.value ?: 0
        }

        @JvmStatic
        private fun onSortToggleChecked(activity: FeedbackActivity, group: MaterialButtonToggleGroup, checkedId: Int, isChecked: Boolean) {
            if (!isChecked) return
            val index = activity.sortButtonIds.indexOf(checkedId).takeIf { it >= 0 } ?: 0
            // The index must be stored before bindTypeOptions runs, because that method reads
            // selectedSortIndex to choose its options.
            activity.selectedSortIndex = index
            // The default is the sort's last entry, "其他". For example, choosing btnSortComplaint
            // gives index 2, lastIndex 2, so the third type button is checked with value 0.
            activity.bindTypeOptions(activity.typeOptions[index].lastIndex)
        }
    }

    /**
     * The value is what the server receives and the label is the button text. Values restart at 1
     * in each sort, and 0 always means "其他".
     */
    data class FeedbackTypeOption(
        val value: Int,
        val label: String
    )

    private lateinit var sortToggleGroup: MaterialButtonToggleGroup
    private lateinit var typeToggleGroup: MaterialButtonToggleGroup
    private lateinit var typeButtons: List<MaterialButton>
    private lateinit var titleLayout: TextInputLayout
    private lateinit var contentLayout: TextInputLayout
    private lateinit var titleInput: TextInputEditText
    private lateinit var contentInput: TextInputEditText
    private lateinit var submitButton: MaterialButton

    /**
     * Zero-based position in sortButtonIds and typeOptions; the request sends it plus one.
     */
    private var selectedSortIndex = 0
    /**
     * Holds an option's value, not its button index.
     */
    private var selectedTypeValue = 0
    private val submitGuard = SubmitThrottle.Guard()

    /**
     * The order must match typeOptions, because the position of a checked button is used as the
     * sort index.
     */
    private val sortButtonIds = listOf(R.id.btnSortSuggestion, R.id.btnSortError, R.id.btnSortComplaint, R.id.btnSortFeature)
    private val typeButtonIds = listOf(R.id.btnTypeOne, R.id.btnTypeTwo, R.id.btnTypeThree, R.id.btnTypeFour)
    /**
     * No inner list may exceed the four type buttons. Shorter lists leave the extra buttons
     * hidden.
     */
    private val typeOptions = listOf(
        listOf(
            FeedbackTypeOption(1, "网站功能"),
            FeedbackTypeOption(2, "页面美工"),
            FeedbackTypeOption(3, "求书许愿"),
            FeedbackTypeOption(0, "其他")
        ),
        listOf(
            FeedbackTypeOption(1, "链接错误"),
            FeedbackTypeOption(2, "内容错误"),
            FeedbackTypeOption(3, "图像错误"),
            FeedbackTypeOption(0, "其他")
        ),
        listOf(
            FeedbackTypeOption(1, "投诉本站服务"),
            FeedbackTypeOption(2, "投诉其他会员"),
            FeedbackTypeOption(0, "其他")
        ),
        listOf(
            FeedbackTypeOption(1, "申请版主"),
            FeedbackTypeOption(2, "删除账号"),
            FeedbackTypeOption(0, "其他")
        )
    )

    private fun bindTypeOptions(defaultIndex: Int) {
        val options = typeOptions[selectedSortIndex]
        // Selection must not be required while clearing, or clearChecked could not leave the group
        // empty.
        typeToggleGroup.isSelectionRequired = false
        typeToggleGroup.clearChecked()

        typeButtons.forEachIndexed { index, button ->
            if (index < options.size) {
                button.visibility = View.VISIBLE
                button.text = options[index].label
            } else {
                button.visibility = View.GONE
            }
        }

        // Clamps the default into range, so 5 on a three-entry list becomes 2. options must be
        // non-empty, since coerceIn throws on an empty range.
        val checkedIndex = defaultIndex.coerceIn(options.indices)
        selectedTypeValue = options[checkedIndex].value
        // check also fires the type listener, which writes the same value again.
        typeToggleGroup.check(typeButtonIds[checkedIndex])
        // Re-enabled afterwards so the user cannot uncheck the only selected type.
        typeToggleGroup.isSelectionRequired = true
    }

    /**
     * Codes that TokenUtils treats as auth failures clear the login state and open LoginActivity
     * without finishing this screen. Other codes only show the message.
     */
    private fun handleSubmitError(code: Int?, message: String) {
        if (TokenUtils.shouldClearLoginState(code)) {
            TokenUtils.clearLoginState(this)
            ToastUtils.showToast(this, TokenUtils.authFailureMessage(code, message))

            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            return
        }

        ToastUtils.showToast(this, message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        applyOpaqueSystemBars(
            lightStatusBar = !ThemeUtils.isEffectiveDarkMode(this),
            statusBarColor = ContextCompat.getColor(this, R.color.app_background)
        )

        // initViews must run before the other setup calls, because they use its lateinit fields.
        setContentView(R.layout.activity_feedback)

        val toolbar = findViewById<View>(R.id.toolbar)
        applyStatusBarInsetToTopBar(toolbar)

        initViews()
        setupFeedbackOptions()
        setupActions()
    }

    override fun onPause() {
        super.onPause()
        // The version check is active only while the screen is resumed.
        clearVersionCheck()
    }

    override fun onResume() {
        super.onResume()
        setupVersionCheck()
    }

    private fun initViews() {
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        sortToggleGroup = findViewById(R.id.toggleFeedbackSort)
        typeToggleGroup = findViewById(R.id.toggleFeedbackType)
        // Button order follows typeButtonIds, so each button's index matches an option index.
        typeButtons = typeButtonIds.map { findViewById<MaterialButton>(it) }
        titleLayout = findViewById(R.id.titleLayout)
        contentLayout = findViewById(R.id.contentLayout)
        titleInput = findViewById(R.id.etFeedbackTitle)
        contentInput = findViewById(R.id.etFeedbackContent)
        submitButton = findViewById(R.id.btnSubmitFeedback)

        findViewById<TextView>(R.id.tvFeedbackEmail).text = FEEDBACK_EMAIL
    }

    private fun setupActions() {
        submitButton.setOnClickListener { submitClick(this, it) }
        findViewById<MaterialButton>(R.id.btnCopyEmail).setOnClickListener { copyEmailClick(this, it) }
        findViewById<MaterialButton>(R.id.btnSendEmail).setOnClickListener { sendEmailClick(this, it) }
        findViewById<TextView>(R.id.btnOpenHelp).setOnClickListener { openHelpClick(this, it) }
    }

    private fun setupFeedbackOptions() {
        sortToggleGroup.addOnButtonCheckedListener { group, checkedId, isChecked ->
            onSortToggleChecked(this, group, checkedId, isChecked)
        }
        typeToggleGroup.addOnButtonCheckedListener { group, checkedId, isChecked ->
            onTypeToggleChecked(this, group, checkedId, isChecked)
        }
        // checkedButtonId is View.NO_ID when nothing is checked. indexOf then returns -1, and the
        // fallback gives sort 0.
        val checkedSortIndex = sortButtonIds.indexOf(sortToggleGroup.checkedButtonId).takeIf { it >= 0 } ?: 0
        selectedSortIndex = checkedSortIndex
        // The last option of each sort ("其他") is checked by default
        bindTypeOptions(typeOptions[checkedSortIndex].lastIndex)
    }

    private fun submitFeedback() {
        // Login is checked before any field validation.
        if (!TokenUtils.checkTokenAndPrompt(this)) return

        // Clears errors from the previous attempt so only the current failure is shown.
        titleLayout.error = null
        contentLayout.error = null

        // Trimmed input means whitespace-only text counts as empty.
        val title = titleInput.text?.toString()?.trim().orEmpty()
        val content = contentInput.text?.toString()?.trim().orEmpty()

        if (title.isEmpty()) {
            titleLayout.error = "请输入标题"
            titleInput.requestFocus()
            return
        }

        if (content.isEmpty()) {
            contentLayout.error = "请输入内容"
            contentInput.requestFocus()
            return
        }

        // A throttled or still-running submission returns without any message.
        if (!submitGuard.tryBegin()) return

        // The label is saved so the finally block can restore it.
        val originalButtonText = submitButton.text
        submitButton.isEnabled = false
        submitButton.text = "提交中..."

        // lifecycleScope ties the request to the activity's lifecycle, while the network call runs
        // on the IO dispatcher.
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    RetrofitClient.userService.submitFeedback(
                        FeedbackSubmitRequest(
                            selectedSortIndex + 1,
                            selectedTypeValue,
                            title,
                            content
                        )
                    )
                }

                val body: BaseResponse<FeedbackSubmitResponse>? = response.body()
                // Success requires an HTTP 2xx status, a parsed body and a body code of 200.
                if (response.isSuccessful && body != null && body.code == 200) {
                    ToastUtils.showToast(this@FeedbackActivity, body.message.ifBlank { "反馈已提交" })
                    finish()
                } else {
                    // A non-2xx response may have no body; then code is null and the message falls
                    // back to "提交失败".
                    handleSubmitError(body?.code, body?.message ?: "提交失败")
                }
            } catch (e: Exception) {
                ToastUtils.showToast(this@FeedbackActivity, "提交失败: ${e.message ?: "网络异常"}")
            } finally {
                // Releasing the guard in finally frees it on success, error and exception alike.
                submitGuard.end()
                // After a successful finish the button is left as is; otherwise it becomes usable
                // again.
                if (!isFinishing) {
                    submitButton.isEnabled = true
                    submitButton.text = originalButtonText
                }
            }
        }
    }
}
