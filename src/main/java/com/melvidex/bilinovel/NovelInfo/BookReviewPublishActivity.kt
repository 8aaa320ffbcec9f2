package com.melvidex.bilinovel.NovelInfo

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BookApiService
import com.melvidex.bilinovel.utlis.ForumBodyText
import com.melvidex.bilinovel.utlis.ForumTagInputHelper
import com.melvidex.bilinovel.utlis.SubmitThrottle
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import com.melvidex.bilinovel.utlis.applyNavigationBarInsetToBottomMargin
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import com.melvidex.bilinovel.utlis.applyStatusBarInsetToTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BookReviewPublishActivity : AppCompatActivity() {

    /**
     * Built lazily, so the early-finish paths in onCreate never create the service.
     */
    private val apiService: BookApiService by lazy {
        RetrofitClient.getInstance().create(BookApiService::class.java)
    }

    private var articleId: Int = 0
    /**
     * Once tryBegin succeeds, further submits are refused until end() is called in publish's
     * finally block.
     */
    private val publishSubmitGuard = SubmitThrottle.Guard()
    private lateinit var toolbar: MaterialToolbar
    private lateinit var contentLayout: TextInputLayout
    private lateinit var contentInput: TextInputEditText
    private lateinit var spoilerCheck: CheckBox
    private lateinit var submitButton: MaterialButton

    companion object {
        private const val EXTRA_ARTICLE_ID = "articleId"

        fun createIntent(context: Context, articleId: Int): Intent {
            return Intent(context, BookReviewPublishActivity::class.java).apply {
                putExtra(EXTRA_ARTICLE_ID, articleId)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyOpaqueSystemBars(
            this,
            ContextCompat.getColor(this, R.color.review_toolbar),
            lightSystemBars = !ThemeUtils.isEffectiveDarkMode(this)
        )

        // Checked before setContentView, so without a token no layout is inflated and no listeners
        // are set.
        if (!TokenUtils.checkTokenAndPrompt(this)) {
            finish()
            return
        }

        // A missing extra also yields 0, so an absent id and an explicit 0 are both rejected.
        articleId = intent.getIntExtra(EXTRA_ARTICLE_ID, 0)
        if (articleId == 0) {
            ToastUtils.showToast(this, "参数错误")
            finish()
            return
        }

        setContentView(R.layout.activity_book_review_publish)
        // Applied only on API 35 and above. The inset helpers below then keep the toolbar and
        // scroll view clear of the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            window.setDecorFitsSystemWindows(false)
        }

        val root = findViewById<View>(R.id.toolbar)
        applyStatusBarInsetToTopBar(this, root)

        initViews()
        setupSubmit()
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        contentLayout = findViewById(R.id.contentLayout)
        contentInput = findViewById(R.id.etContent)
        spoilerCheck = findViewById(R.id.cbSpoiler)
        submitButton = findViewById(R.id.btnSubmit)
        applyNavigationBarInsetToBottomMargin(
            this,
            findViewById(R.id.reviewPublishScroll),
            true
        )

        toolbar.setNavigationOnClickListener { finish() }
        ForumTagInputHelper.bind(findViewById<View>(android.R.id.content), contentInput)
    }

    private fun setupSubmit() {
        submitButton.setOnClickListener {
            contentLayout.error = null
            // Null text becomes "", and surrounding whitespace is not counted toward the minimum.
            val content = contentInput.text?.toString()?.trim().orEmpty()
            if (!ForumBodyText.meetsBookReviewMinimum(content)) {
                contentLayout.error = getString(R.string.book_review_minimum)
                contentInput.requestFocus()
                return@setOnClickListener
            }
            // Validation runs first, so rejected input never takes the guard.
            if (!publishSubmitGuard.tryBegin()) {
                ToastUtils.showToast(this@BookReviewPublishActivity, "正在提交，请勿重复点击")
                return@setOnClickListener
            }

            // The API expects the spoiler flag as 1/0
            publish(content, if (spoilerCheck.isChecked) 1 else 0)
        }
    }

    private fun publish(content: String, isSpoiler: Int) {
        submitButton.isEnabled = false
        // Saved before the label changes so the finally block can restore it.
        val originalSubmitText = submitButton.text
        submitButton.setText(R.string.book_review_sending)

        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    apiService.addBookReview(articleId, content, isSpoiler)
                }

                // Both an HTTP 2xx and a body code of 200 are required. A 2xx with any other code
                // shows the server's message.
                if (response.isSuccessful && response.body()?.code == 200) {
                    CommunityFeedCacheStore.markContentEdited()
                    ToastUtils.showToast(this@BookReviewPublishActivity, "书评发表成功")
                    setResult(RESULT_OK)
                    finish()
                } else {
                    val message = response.body()?.message ?: "发表失败"
                    ToastUtils.showToast(this@BookReviewPublishActivity, message)
                }
            } catch (e: Exception) {
                ToastUtils.showToast(this@BookReviewPublishActivity, "发表失败: ${e.message}")
            } finally {
                // After a successful publish the activity is finishing, so the guard stays held
                // and the button stays disabled until it closes.
                if (!isFinishing) {
                    publishSubmitGuard.end()
                    submitButton.isEnabled = true
                    submitButton.text = originalSubmitText
                }
            }
        }
    }
}
