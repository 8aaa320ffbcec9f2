/*
 * Lets an author edit one of their novels: the title, intro, keywords, channel, completion flag,
 * progress and small cover. onCreate checks access and reads the article id, then fills the form
 * with defaults and loads the novel's current values from the author's novel list. Saving first
 * sends the text fields and radio choices, then uploads a newly picked cover if one was chosen. A
 * separate confirmation dialog hides the work. Every network call runs on Dispatchers.IO, and all
 * view updates happen back on the main thread.
 */
package com.melvidex.bilinovel.author

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.AuthorApiService
import com.melvidex.bilinovel.http.Service.AuthorNovelUpdateBody
import com.melvidex.bilinovel.utlis.LanguageMaterialDialogBuilder
import com.melvidex.bilinovel.utlis.SubmitThrottle
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.applyAuthorSystemBars
import com.melvidex.bilinovel.utlis.loadWithReferer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 作者专区：编辑小说（基本信息 + 下架 + 作者封面） */
class AuthorNovelEditActivity : AppCompatActivity() {

    private val api by lazy { RetrofitClient.getService(AuthorApiService::class.java) }
    /**
     * Stays 0 until onCreate reads the extra; any value below 1 closes the screen before the
     * layout is set.
     */
    private var articleId = 0
    private val submitGuard = SubmitThrottle.Guard()
    /**
     * Null means no new cover was picked in this session, so save skips the cover upload.
     */
    private var smallCoverUri: Uri? = null

    /**
     * The picker passes null when the user cancels, which keeps any earlier pick and its preview.
     */
    private val pickSmall = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) { smallCoverUri = uri; findViewById<ImageView>(R.id.ivCoverSmall).setImageURI(uri) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each early exit calls finish and returns before setContentView, so no view lookups run.
        if (!AuthorAccess.checkAuthorZoneAccess(this)) { finish(); return }
        articleId = intent.getIntExtra(EXTRA_ARTICLE_ID, 0)
        if (articleId < 1) { finish(); return }
        applyAuthorSystemBars()
        setContentView(R.layout.activity_author_novel_edit)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btnPickSmall).setOnClickListener {
            pickSmall.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        findViewById<MaterialButton>(R.id.btnSave).setOnClickListener { save() }
        findViewById<MaterialButton>(R.id.btnHideWork).setOnClickListener { confirmHide() }
        // Defaults give every radio group a checked button while loading; loadNovel then replaces
        // them with the stored values.
        applyDefaultSelections()
        loadNovel()
    }

    private fun applyDefaultSelections() {
        selectChannel(1)
        selectFullFlag(0)
        selectProgress(1)
    }

    private fun confirmHide() {
        LanguageMaterialDialogBuilder(this)
            .setTitle("下架作品").setMessage("将作品设为隐藏，读者端不可见。确定继续？")
            .setPositiveButton("下架") { _, _ -> hideWork() }.setNegativeButton("取消", null).show()
    }

    private fun hideWork() {
        lifecycleScope.launch {
            try {
                // Reaching the toast means unwrap did not throw; any exception skips setResult and
                // keeps the screen open.
                withContext(Dispatchers.IO) { AuthorApiCaller.unwrap(api.deleteNovel(articleId)) }
                ToastUtils.showToast(this@AuthorNovelEditActivity, "作品已下架")
                setResult(RESULT_OK); finish()
            } catch (e: Exception) {
                ToastUtils.showToast(this@AuthorNovelEditActivity, e.message ?: "操作失败")
            }
        }
    }

    private fun save() {
        // The guard stops a second tap while a save is running, and every exit after tryBegin
        // reaches end.
        if (!submitGuard.tryBegin()) return
        val title = findViewById<TextInputEditText>(R.id.etTitle).text?.toString()?.trim().orEmpty()
        if (title.isEmpty()) { submitGuard.end(); ToastUtils.showToast(this, "书名不能为空"); return }
        val intro = findViewById<TextInputEditText>(R.id.etIntro).text?.toString()?.trim().orEmpty()
        val keywords = findViewById<TextInputEditText>(R.id.etKeywords).text?.toString()?.trim().orEmpty()
        // Radio and text values are read on the main thread before the coroutine starts.
        val rgroup = selectedChannel()
        val fullflag = selectedFullFlag()
        val progress = selectedProgress()
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val body = AuthorNovelUpdateBody(articleId, title, intro, keywords, rgroup, fullflag, progress)
                    AuthorApiCaller.unwrap(api.updateNovel(body))
                    // The cover is sent only after the text update succeeds; if the upload then
                    // fails, the text changes stay saved and the screen stays open.
                    val part = smallCoverUri?.let {
                        AuthorMultipartHelper.imagePart(contentResolver, cacheDir, "coverSmall", it, "${articleId}s.jpg")
                    }
                    if (part != null) {
                        AuthorApiCaller.unwrap(api.updateNovelCover(articleId, part, null))
                    }
                }
                ToastUtils.showToast(this@AuthorNovelEditActivity, "已保存")
                setResult(RESULT_OK); finish()
            } catch (e: Exception) {
                ToastUtils.showToast(this@AuthorNovelEditActivity, e.message ?: "保存失败")
            } finally {
                // Releasing the guard here covers both success and failure, so the button works
                // again after an error.
                submitGuard.end()
            }
        }
    }

    private fun loadNovel() {
        lifecycleScope.launch {
            try {
                val novel = withContext(Dispatchers.IO) {
                    // Only the list returned by listMyNovels(1, 100) is searched; if the id is
                    // absent, error throws IllegalStateException and the catch block closes the
                    // screen.
                    AuthorApiCaller.unwrap(api.listMyNovels(1, 100)).list
                        .find { it.articleId == articleId } ?: error("作品不存在")
                }
                // Display values 1 and 2 each get their own status text, and any other value gets
                // the third text.
                val hint = when (novel.display) {
                    1 -> "当前状态：待审核"
                    2 -> "当前状态：已隐藏"
                    else -> "当前状态：已上架"
                }
                findViewById<TextView>(R.id.tvAuditHint).text = hint
                findViewById<TextInputEditText>(R.id.etTitle).setText(novel.articleName)
                findViewById<TextInputEditText>(R.id.etIntro).setText(novel.intro)
                findViewById<TextInputEditText>(R.id.etKeywords).setText(novel.keywords)
                // A null rGroup becomes 0, which checks the rbChannelJp button, so saving would
                // later send 1.
                selectChannel(novel.rGroup ?: 0)
                selectFullFlag(novel.fullFlag)
                selectProgress(novel.progress)
                val cover = novel.cover
                // A blank cover, or one containing the marker text, leaves the preview empty.
                if (!cover.isBlank() && !cover.contains("未找到")) {
                    findViewById<ImageView>(R.id.ivCoverSmall).loadWithReferer(cover)
                }
            } catch (e: Exception) {
                ToastUtils.showToast(this@AuthorNovelEditActivity, e.message ?: "加载失败")
                finish()
            }
        }
    }

    /**
     * Values other than 2 or 3 check rbChannelJp, so for example 0 or 5 becomes 1 when read back.
     */
    private fun selectChannel(value: Int) {
        findViewById<RadioGroup>(R.id.rgChannel).check(
            when (value) {
                2 -> R.id.rbChannelCn
                3 -> R.id.rbChannelWeb
                else -> R.id.rbChannelJp
            },
        )
    }

    private fun selectedChannel(): Int {
        // The id is -1 when nothing is checked, and that also maps to 1.
        val id = findViewById<RadioGroup>(R.id.rgChannel).checkedRadioButtonId
        return when (id) {
            R.id.rbChannelCn -> 2
            R.id.rbChannelWeb -> 3
            else -> 1
        }
    }

    /**
     * Only 1 counts as finished; 0 and any other value select serializing.
     */
    private fun selectFullFlag(value: Int) {
        findViewById<RadioGroup>(R.id.rgFullflag).check(
            if (value == 1) R.id.rbFinished else R.id.rbSerializing,
        )
    }

    private fun selectedFullFlag() = if (findViewById<RadioGroup>(R.id.rgFullflag).checkedRadioButtonId == R.id.rbFinished) 1 else 0

    /**
     * Progress is kept in 1..4; any value outside 2..4, such as 0, checks the first button and is
     * read back as 1.
     */
    private fun selectProgress(value: Int) {
        findViewById<RadioGroup>(R.id.rgProgress).check(
            when (value) {
                2 -> R.id.rbProgress2
                3 -> R.id.rbProgress3
                4 -> R.id.rbProgress4
                else -> R.id.rbProgress1
            },
        )
    }

    private fun selectedProgress(): Int {
        val id = findViewById<RadioGroup>(R.id.rgProgress).checkedRadioButtonId
        return when (id) {
            R.id.rbProgress2 -> 2
            R.id.rbProgress3 -> 3
            R.id.rbProgress4 -> 4
            else -> 1
        }
    }

    companion object {
        /**
         * The same key is written by createIntent and read in onCreate, so both must stay in step.
         */
        private const val EXTRA_ARTICLE_ID = "article_id"

        /**
         * Callers should build the launch intent here so the article id arrives under the expected
         * key.
         */
        fun createIntent(context: Context, articleId: Int) =
            Intent(context, AuthorNovelEditActivity::class.java)
                .putExtra(EXTRA_ARTICLE_ID, articleId)
    }
}
