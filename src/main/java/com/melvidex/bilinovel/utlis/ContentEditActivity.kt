/*
 * Shows an editor for a previously posted book review, book reply, circle topic, circle reply or
 * chapter comment, and saves the edit before a server-given deadline. onCreate checks the login
 * token and the type and id extras, shapes the form for the type, and then calls loadSource.
 * loadSource fetches the editable text, fills the fields (preferring a restored draft) and starts
 * a countdown from the server's remaining seconds. submit validates the input, sends the edit,
 * invalidates the matching community feed caches and finishes with RESULT_OK. While a save is in
 * flight, the shared saving flag blocks duplicate submits and every way of dismissing the sheet.
 */
package com.melvidex.bilinovel.utlis

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.Spanned
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.doOnLayout
import androidx.core.view.updatePadding
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.melvidex.bilinovel.MainFragmentPager.MentionContactPickerSheet
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BaseResponse
import com.melvidex.bilinovel.http.Service.BookApiService
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContentEditActivity : AppCompatActivity() {
    private val api by lazy { RetrofitClient.getInstance().create(BookApiService::class.java) }
    private lateinit var type: String
    private lateinit var titleInput: TextInputEditText
    private lateinit var contentInput: TextInputEditText
    private lateinit var titleLayout: TextInputLayout
    private lateinit var contentLayout: TextInputLayout
    private lateinit var spoiler: MaterialButton
    private lateinit var save: MaterialButton
    private lateinit var status: TextView
    /**
     * Set only in onStart, when the launching window's token can still be found in origins;
     * cleared again in onStop and finish.
     */
    private var backdrop: DrawerFrost? = null
    /**
     * Stays null until a load succeeds; submit and onSaveInstanceState both use it to tell whether
     * the form holds real server text.
     */
    private var source: EditableContent? = null
    /**
     * Consumed once by the first successful loadSource and then nulled, so a later retry shows
     * server values.
     */
    private var restoredDraft: Bundle? = null
    private var contentId = 0L
    /**
     * Holds elapsedRealtime milliseconds, so changing the wall clock cannot extend or shorten the
     * edit window.
     */
    private var deadline = 0L
    private var saving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws edge to edge; setupComposer pads the root with the system bar and keyboard insets
        // instead.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // The token check runs before any layout is inflated, so a signed-out user never sees the
        // form.
        if (!TokenUtils.checkTokenAndPrompt(this)) {
            finish()
            return
        }
        type = intent.getStringExtra(EXTRA_TYPE).orEmpty()
        contentId = intent.getLongExtra(EXTRA_ID, 0L)
        // A missing id extra reads as 0 and an unknown type reads as an empty string; both cases
        // close the activity at once.
        if (type !in TYPES || contentId <= 0L) {
            finish()
            return
        }
        restoredDraft = savedInstanceState?.getBundle(KEY_DRAFT)
        setContentView(R.layout.activity_content_edit)
        findViewById<TextView>(R.id.editHeading).text = when (type) {
            CIRCLE_TOPIC -> "编辑帖子"
            BOOK_REVIEW -> "编辑书评"
            CHAPTER_COMMENT -> "编辑章评"
            else -> "编辑回复"
        }
        findViewById<View>(R.id.btnEditCancel).setOnClickListener {
            if (!saving) finish()
        }
        titleInput = findViewById(R.id.etTitle)
        contentInput = findViewById(R.id.etContent)
        titleLayout = findViewById(R.id.titleLayout)
        contentLayout = findViewById(R.id.contentLayout)
        spoiler = findViewById(R.id.cbSpoiler)
        save = findViewById(R.id.btnSubmit)
        status = findViewById(R.id.editStatus)

        // Only reviews and circle topics show a title, and only reviews and chapter comments show
        // the spoiler switch, so both reply types get neither.
        titleLayout.visibility = if (type == BOOK_REVIEW || type == CIRCLE_TOPIC) View.VISIBLE else View.GONE
        titleLayout.hint = if (type == CIRCLE_TOPIC) "标题（5–30字）" else "标题（可选）"
        spoiler.visibility = if (type == BOOK_REVIEW || type == CHAPTER_COMMENT) View.VISIBLE else View.GONE

        val toolbar = findViewById<View>(R.id.contentFormatToolbar)
        val format = findViewById<View>(R.id.btnEditFormat)
        format.visibility = if (type != CHAPTER_COMMENT) View.VISIBLE else View.GONE
        format.setOnClickListener { toggleFormat(toolbar, format) }
        // Chapter comments get neither the format toolbar nor tag input binding; every other type
        // gets both.
        if (type != CHAPTER_COMMENT) ForumTagInputHelper.bind(findViewById(android.R.id.content), contentInput)
        if (type == CIRCLE_TOPIC || type == CIRCLE_REPLY) {
            findViewById<View>(R.id.btnTagMention).apply {
                visibility = View.VISIBLE
                setOnClickListener { onMentionClick() }
            }
        }

        findViewById<View>(R.id.btnEditRetry).setOnClickListener { loadSource() }
        save.setOnClickListener { submit() }
        setupComposer()
        loadSource()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The fields are saved only after the source has loaded; before that, only a restored draft
        // is carried over. Otherwise the empty fields would be restored later and override the
        // server text.
        source?.let {
            outState.putBundle(KEY_DRAFT, Bundle().apply {
                putString("title", titleInput.text?.toString())
                putString("content", contentInput.text?.toString())
                putBoolean("spoiler", spoiler.isChecked)
            })
        } ?: restoredDraft?.let { outState.putBundle(KEY_DRAFT, it) }
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        super.onStart()
        // Looks up the window by its token value in origins; if that window has already been
        // collected, the weak entry is gone and no backdrop is shown.
        val key = intent.getStringExtra(EXTRA_ORIGIN)
        if (key != null && !isFinishing) {
            val origin = origins.entries.firstOrNull { it.value == key }?.key
            backdrop = origin?.let { DrawerFrost.forWindow(it) }
            backdrop?.show()
        }
    }

    override fun onStop() {
        backdrop?.clear()
        backdrop = null
        super.onStop()
    }

    /**
     * Clears the backdrop and hides the keyboard before finishing. overridePendingTransition(0, 0)
     * drops the exit animation, matching the NO_ANIMATION flag set in createIntent.
     */
    override fun finish() {
        backdrop?.clear()
        WindowInsetsControllerCompat(window, window.decorView).hide(WindowInsetsCompat.Type.ime())
        super.finish()
        overridePendingTransition(0, 0)
    }

    private fun setupComposer() {
        val root = findViewById<View>(R.id.editComposerRoot)
        val header = findViewById<View>(R.id.editComposerHeader)
        val scroll = findViewById<NestedScrollView>(R.id.editScroll)
        val form = scroll.getChildAt(0)
        // Bottom padding takes the larger of the navigation bar and keyboard insets, so an open
        // keyboard lifts the sheet above it; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, windowInsets ->
            val inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val input = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
            root.updatePadding(left = inset.left, top = inset.top, right = inset.right, bottom = maxOf(inset.bottom, input.bottom))
            resizeComposer(root, header, form, scroll)
            windowInsets
        }
        // Insets, root layout, form layout and first layout each rerun the sizing; the equality
        // check in resizeComposer stops these listeners from looping.
        root.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> resizeComposer(root, header, form, scroll) }
        form.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> resizeComposer(root, header, form, scroll) }
        root.doOnLayout { resizeComposer(root, header, form, scroll) }
        findViewById<View>(R.id.editComposerScrim).setOnClickListener { if (!saving) finish() }
        // Back presses are swallowed while saving, like the scrim and cancel button.
        onBackPressedDispatcher.addCallback(this) { if (!saving) finish() }
        ViewCompat.requestApplyInsets(root)
    }

    // Caps the scroll area so the composer sheet takes at most 55% of the root height.
    private fun resizeComposer(root: View, header: View, content: View, scroll: NestedScrollView) {
        val available = root.height - root.paddingTop - root.paddingBottom
        // Skips the pass until the root, header and form have all been measured.
        if (available <= 0 || header.height <= 0 || content.height <= 0) return
        // With root 2000 px and padding 100 + 100: available is 1800, full is min(1800, 1100) =
        // 1100, and a 200 px header caps the scroll at 900. A 1200 px form gets 900; a 500 px form
        // keeps 500.
        val full = minOf(available, (root.height * 0.55f).toInt())
        val height = minOf(content.height, (full - header.height).coerceAtLeast(0))
        // Reassigning layoutParams requests a new layout, so an unchanged height returns here to
        // avoid a redundant pass.
        if (scroll.layoutParams.height == height) return
        scroll.layoutParams = scroll.layoutParams.apply { this.height = height }
    }

    private fun loadSource() {
        showStatus("正在读取可编辑内容…")
        findViewById<View>(R.id.btnEditRetry).visibility = View.GONE
        // lifecycleScope cancels the request when the activity is destroyed.
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { api.getEditableContent(type, contentId) }
                val body = response.body()
                val data = body?.data
                // An HTTP error, an empty body, a code other than 200 or missing data are all
                // treated as failure; the server message is shown when one exists.
                if (!response.isSuccessful || body == null || body.code != 200 || data == null) {
                    showStatus(body?.message ?: "读取失败，请重试")
                    findViewById<View>(R.id.btnEditRetry).visibility = View.VISIBLE
                    return@launch
                }
                source = data
                // remainingSeconds is clamped to 0..WINDOW_SECONDS and turned into milliseconds.
                // For example, 3600 gives a deadline one hour from now; a negative value gives
                // now, so submit refuses straight away.
                deadline = SystemClock.elapsedRealtime() + data.remainingSeconds.coerceIn(0, WINDOW_SECONDS) * 1000
                // Each field falls back to the server value only when the draft lacks that key.
                titleInput.setText(restoredDraft?.getString("title") ?: data.title)
                contentInput.setText(restoredDraft?.getString("content") ?: data.content)
                if (type == CIRCLE_TOPIC || type == CIRCLE_REPLY) contentInput.text?.let { renderMentions(it) }
                spoiler.isChecked = restoredDraft?.getBoolean("spoiler") ?: (data.isSpoiler == 1)
                // Dropping the draft here means that onSaveInstanceState saves the live fields
                // from now on.
                restoredDraft = null
                findViewById<View>(R.id.editForm).visibility = View.VISIBLE
                status.text = if (type == CHAPTER_COMMENT) "仅可编辑发布后24小时内的章评；修改不会重新计算发布时间。" else "仅可编辑发布后24小时内的内容；已有图片会保留。"
                status.visibility = View.GONE
                save.isEnabled = true
                contentInput.requestFocus()
                contentInput.setSelection(contentInput.text?.length ?: 0)
                // Posting waits for the form to be laid out before asking for the keyboard, and
                // skips it if the activity is already closing.
                contentInput.post {
                    if (isFinishing) return@post
                    WindowInsetsControllerCompat(window, contentInput).show(WindowInsetsCompat.Type.ime())
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showStatus("读取失败，请检查网络后重试")
                findViewById<View>(R.id.btnEditRetry).visibility = View.VISIBLE
            }
        }
    }

    private fun onMentionClick() {
        val uid = TokenUtils.getLoggedInUid(this) ?: return
        MentionContactPickerSheet.show(this, uid) { selectedUid, name -> insertMention(selectedUid, name) }
    }

    private fun insertMention(uid: Long, name: String) {
        val text = contentInput.text ?: return
        // Removes brackets, trims the name and caps it at 40 characters so the token still matches
        // tokenRegex; a name left empty falls back to the uid. For example, uid 42 with " [Ann] "
        // inserts "[at=42]Ann[/at] ".
        val safe = name.trim().replace("[", "").replace("]", "").take(40).ifEmpty { uid.toString() }
        // Negative selection values are clamped to 0, and the ends are ordered, so a reversed
        // selection is still replaced as a whole.
        val start = maxOf(contentInput.selectionStart, 0)
        val end = maxOf(contentInput.selectionEnd, 0)
        text.replace(minOf(start, end), maxOf(start, end), "[at=$uid]$safe[/at] ")
        renderMentions(text)
    }

    private fun renderMentions(text: Editable) {
        // Existing chips are removed first, so calling this again after each insert does not stack
        // spans.
        text.getSpans(0, text.length, MentionChipSpan::class.java).forEach { text.removeSpan(it) }
        tokenRegex.findAll(text.toString()).forEach { match ->
            val name = match.groupValues[2].ifBlank { match.groupValues[1] }
            // match.range is inclusive, so the span end is last + 1 to cover the closing tag; the
            // two size arguments are density-scaled.
            text.setSpan(MentionChipSpan("@$name", ContextCompat.getColor(this, R.color.circle_accent), ContextCompat.getColor(this, R.color.circle_accent_soft), resources.displayMetrics.density * 6f, resources.displayMetrics.density * 9f), match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun toggleFormat(panel: View, button: View) {
        val visible = panel.visibility != View.VISIBLE
        panel.visibility = if (visible) View.VISIBLE else View.GONE
        button.contentDescription = if (visible) "收起格式工具" else "展开格式工具"
    }

    /**
     * The guards run in order: a loaded source, no save already running, the deadline, non-blank
     * content and, for circle topics only, the title and content policy.
     */
    private fun submit() {
        val editable = source ?: return
        if (saving) return
        titleLayout.error = null
        contentLayout.error = null
        if (SystemClock.elapsedRealtime() >= deadline) {
            showStatus("已超过发布后24小时，无法保存。")
            return
        }
        val title = titleInput.text?.toString()?.trim().orEmpty()
        val content = contentInput.text?.toString()?.trim().orEmpty()
        if (content.isBlank()) {
            contentLayout.error = "请输入内容"
            return
        }
        if (type == CIRCLE_TOPIC) {
            titleLayout.error = CirclePostTextPolicy.titleError(title)
            contentLayout.error = CirclePostTextPolicy.contentError(content)
            if (titleLayout.error != null || contentLayout.error != null) return
        }
        // saving is set before the coroutine starts, so a second tap or a dismissal in the
        // meantime is ignored.
        saving = true
        save.isEnabled = false
        save.contentDescription = "正在保存"
        save.alpha = 0.5f
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { api.editContent(type, contentId, title, content, if (spoiler.isChecked) 1 else 0) }
                val body = response.body()
                if (!response.isSuccessful || body == null || body.code != 200) {
                    showStatus(body?.message ?: "保存失败，请重试")
                    return@launch
                }
                // Chapter comments get no targeted cache invalidation; every type still marks
                // content as edited below.
                when (type) {
                    BOOK_REVIEW, BOOK_REPLY -> {
                        CommunityFeedCacheStore.invalidateBookReviewTopic(editable.topicId)
                        editable.articleId?.let { CommunityFeedCacheStore.invalidateBookReviewLists(it.toInt()) }
                    }
                    CIRCLE_TOPIC, CIRCLE_REPLY -> {
                        CommunityFeedCacheStore.invalidateCircleTopic(editable.topicId)
                        CommunityFeedCacheStore.invalidateCircleLists()
                    }
                }
                CommunityFeedCacheStore.markContentEdited()
                // The caller gets back the type and id, so it can tell which item changed.
                setResult(RESULT_OK, Intent().putExtra(EXTRA_TYPE, type).putExtra(EXTRA_ID, contentId))
                ToastUtils.showToast(this@ContentEditActivity, "保存成功")
                finish()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showStatus("保存失败，请检查网络后重试，已输入的内容仍保留。")
            } finally {
                saving = false
                save.isEnabled = true
                save.contentDescription = "保存修改"
                save.alpha = 1f
            }
        }
    }

    private fun showStatus(message: String) {
        status.text = message
        status.visibility = View.VISIBLE
    }

    companion object {
        const val EXTRA_TYPE = "editType"
        const val EXTRA_ID = "editId"
        const val BOOK_REVIEW = "book_review"
        const val BOOK_REPLY = "book_reply"
        const val CIRCLE_TOPIC = "circle_topic"
        const val CIRCLE_REPLY = "circle_reply"
        const val CHAPTER_COMMENT = "chapter_comment"
        private const val EXTRA_ORIGIN = "editOrigin"
        private const val KEY_DRAFT = "draft"
        /**
         * One day in seconds, the upper clamp for the server's remaining time.
         */
        private const val WINDOW_SECONDS = 24 * 60 * 60L
        private val TYPES = setOf(BOOK_REVIEW, BOOK_REPLY, CIRCLE_TOPIC, CIRCLE_REPLY, CHAPTER_COMMENT)
        /**
         * Group 1 captures the numeric uid and group 2 up to 40 characters with no brackets, which
         * is the same limit insertMention applies.
         */
        private val tokenRegex = """\[at=(\d+)]([^\[\]]{0,40})\[/at]""".toRegex()

        // Tokens identifying the window that opened the editor, so its backdrop can be frosted.
        private val origins = WeakHashMap<Window, String>()

        /**
         * The origin defaults to the caller's window when the context is an Activity. getOrPut
         * gives the same window the same token on every launch, and the weak keys let closed
         * windows drop out of the map.
         */
        fun createIntent(context: Context, type: String, id: Long, origin: Window? = (context as? Activity)?.window): Intent {
            val intent = Intent(context, ContentEditActivity::class.java)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_ID, id)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            if (origin != null) intent.putExtra(EXTRA_ORIGIN, origins.getOrPut(origin) { UUID.randomUUID().toString() })
            return intent
        }
    }
}
