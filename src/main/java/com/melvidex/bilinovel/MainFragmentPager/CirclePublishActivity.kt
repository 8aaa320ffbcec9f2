/*
 * Lets the user write a new community-circle post or edit an existing one. onCreate reads the
 * intent extras first: a topic id above zero selects edit mode, which sends only the title and
 * content and hides the image strip, and a section id above zero locks the section; otherwise
 * sections are loaded from the API and chosen in a bottom sheet. On submit the section, title and
 * content are checked in that order, and then a submit guard blocks repeat taps until the request
 * coroutine ends. Mention tokens of the form [at=uid]name[/at] are inserted at the cursor and
 * drawn as chip spans. On success the feed cache is marked edited, RESULT_OK is set and the screen
 * closes.
 */
package com.melvidex.bilinovel.MainFragmentPager

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Spanned
import android.view.View
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.result.PickVisualMediaRequest
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.cache.CommunityFeedCacheStore
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BookApiService
import com.melvidex.bilinovel.author.AuthorMultipartHelper
import com.melvidex.bilinovel.utlis.applyOpaqueSystemBars
import com.melvidex.bilinovel.utlis.applyStatusBarInsetToTopBar
import com.melvidex.bilinovel.utlis.CirclePostTextPolicy
import com.melvidex.bilinovel.utlis.ForumTagInputHelper
import com.melvidex.bilinovel.utlis.FrostedSheetDialog
import com.melvidex.bilinovel.utlis.MentionChipSpan
import com.melvidex.bilinovel.utlis.SubmitThrottle
import com.melvidex.bilinovel.utlis.ThemeUtils
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.TokenUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 书圈发布/编辑帖子页：选择分区、填写标题与内容（可附图片），提交到后端。
 */
class CirclePublishActivity : AppCompatActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var lockedSectionText: TextView
    private lateinit var sectionPickerGroup: View
    private lateinit var sectionPicker: View
    private lateinit var sectionSelectedText: TextView
    private lateinit var sectionErrorText: TextView
    private lateinit var titleLayout: TextInputLayout
    private lateinit var contentLayout: TextInputLayout
    private lateinit var titleInput: TextInputEditText
    private lateinit var contentInput: TextInputEditText
    private lateinit var submitButton: MaterialButton
    private lateinit var composerImagesRecycler: RecyclerView
    private lateinit var composerImageAdapter: CircleComposerImageAdapter
    /**
     * Images in the order shown in the composer strip, at most 9 after addSelectedImages runs;
     * removeSelectedImage treats adapter positions as indices into this list.
     */
    private val selectedImageUris = mutableListOf<Uri>()
    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires; an empty result from a cancelled picker changes nothing.
     */
    private val pickImages = registerForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia()
    ) { uris ->
        if (uris.isNotEmpty()) {
            addSelectedImages(uris)
        }
    }

    private val apiService: BookApiService by lazy {
        RetrofitClient.getInstance().create(BookApiService::class.java)
    }

    /**
     * Filled only by a successful loadSections; selectedSectionIndex indexes into this list, and
     * showSectionPicker refuses to open while it is empty.
     */
    private val sections = mutableListOf<CircleSectionItem>()
    /** 无预设分区时，用户选中的分区下标（对应 [sections]） */
    private var selectedSectionIndex = -1

    /**
     * Taken in the click handler after validation passes, and released only in the finally blocks
     * of edit and publish.
     */
    private val publishSubmitGuard = SubmitThrottle.Guard()

    /**
     * 0 means no lock and the section comes from the picker; any positive value hides the picker
     * and is used as the section id as it is.
     */
    private var lockedSectionId: Int = 0
    private var lockedSectionName: String? = null

    /**
     * A value above 0 turns on edit mode; editTitle and editContent only prefill the inputs.
     */
    private var editTopicId: Long = 0L
    private var editTitle: String? = null
    private var editContent: String? = null

    private fun isEditMode(): Boolean = editTopicId > 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyOpaqueSystemBars(
            ContextCompat.getColor(this, R.color.circle_background),
            lightStatusBar = !ThemeUtils.isEffectiveDarkMode(this)
        )
        // Runs before setContentView, so when it fails the screen closes with no views bound; the
        // return keeps the lateinit views from being touched.
        if (!TokenUtils.checkTokenAndPrompt(this)) {
            finish()
            return
        }
        // Extras must be read before initViews, because initViews branches on isEditMode and
        // prefills from editTitle and editContent.
        lockedSectionId = intent.getIntExtra(EXTRA_SECTION_ID, 0)
        lockedSectionName = intent.getStringExtra(EXTRA_SECTION_NAME)
        editTopicId = intent.getLongExtra(EXTRA_TOPIC_ID, 0L)
        editTitle = intent.getStringExtra(EXTRA_TITLE)
        editContent = intent.getStringExtra(EXTRA_CONTENT)
        setContentView(R.layout.activity_circle_publish)
        applyStatusBarInsetToTopBar(findViewById(R.id.toolbar))
        initViews()
        setupSectionSelector()
        setupSubmit()
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        lockedSectionText = findViewById(R.id.tvLockedSection)
        sectionPickerGroup = findViewById(R.id.sectionPickerGroup)
        sectionPicker = findViewById(R.id.sectionPicker)
        sectionSelectedText = findViewById(R.id.tvSectionSelected)
        sectionErrorText = findViewById(R.id.tvSectionError)
        titleLayout = findViewById(R.id.titleLayout)
        contentLayout = findViewById(R.id.contentLayout)
        titleInput = findViewById(R.id.etTitle)
        contentInput = findViewById(R.id.etContent)
        submitButton = findViewById(R.id.btnSubmit)
        composerImagesRecycler = findViewById(R.id.rvComposerImages)

        // The add tile opens the system picker, and removal passes a position back to
        // removeSelectedImage.
        composerImageAdapter = CircleComposerImageAdapter(
            onAddClick = { launchImagePicker() },
            onRemoveClick = { removeSelectedImage(it) },
        )
        composerImagesRecycler.apply {
            layoutManager = LinearLayoutManager(this@CirclePublishActivity, LinearLayoutManager.HORIZONTAL, false)
            adapter = composerImageAdapter
            itemAnimator = null
        }

        toolbar.setNavigationOnClickListener { finish() }

        // Edit mode sends only the title and content, so the image strip is hidden and
        // selectedImageUris stays empty.
        if (isEditMode()) {
            toolbar.title = "编辑帖子"
            titleInput.setText(editTitle.orEmpty())
            contentInput.setText(editContent.orEmpty())
            submitButton.text = "保存"
            composerImagesRecycler.visibility = View.GONE
        } else {
            // New posts start the strip from the current list, which is empty at this point.
            composerImageAdapter.submitUris(selectedImageUris)
        }

        ForumTagInputHelper.bind(findViewById(android.R.id.content), contentInput)
        // A nullable lookup, so a layout without this button simply skips the mention feature.
        findViewById<MaterialButton?>(R.id.btnTagMention)?.apply {
            visibility = View.VISIBLE
            setOnClickListener { openMentionPicker() }
        }
        // Prefilled edit content may already hold mention tokens, so they are turned into chips
        // once at startup.
        contentInput.text?.let { applyMentionChipsToEditable(it) }

        sectionPicker.setOnClickListener { showSectionPicker() }
    }

    private fun applyMentionChipsToEditable(editable: Editable) {
        editable.getSpans(0, editable.length, MentionChipSpan::class.java).forEach { editable.removeSpan(it) }
        // A cheap exit that skips the regex scan when no token prefix is present.
        if (!editable.contains("[at=")) return
        val accent = ContextCompat.getColor(this, R.color.circle_accent)
        val accentStrong = ContextCompat.getColor(this, R.color.circle_accent_soft)
        // Corner radius and horizontal padding are converted from dp to pixels using the screen
        // density.
        val corner = 6f * resources.displayMetrics.density
        val padH = 9f * resources.displayMetrics.density
        for (m in mentionTokenPattern.findAll(editable.toString())) {
            val label = m.groupValues[2].trim().ifEmpty { m.groupValues[1] }
            val span = MentionChipSpan("@$label", accent, accentStrong, corner, padH)
            editable.setSpan(span, m.range.first, m.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    private fun openMentionPicker() {
        // The contact picker needs the logged-in uid, so without a session the user only sees a
        // toast.
        val uid = TokenUtils.getLoggedInUid(this)
        if (uid == null) {
            ToastUtils.showToast(this, "请先登录后再 @ 联系人")
            return
        }
        MentionContactPickerSheet.show(this, uid) { insertedUid, insertedName ->
            insertMention(insertedUid, insertedName)
        }
    }

    private fun insertMention(uid: Long, displayNameRaw: String) {
        val editable = contentInput.text ?: return
        // Brackets are removed and the name is cut to 40 characters so the token still matches
        // mentionTokenPattern; a name that ends up empty falls back to the uid.
        val safeName = displayNameRaw.trim().replace("[", "").replace("]", "").take(40)
            .ifEmpty { uid.toString() }
        val payload = "[at=$uid]$safeName[/at]"
        // min and max handle a reversed selection, and coerceAtLeast(0) maps a -1 (no selection)
        // to the start of the text.
        val start = minOf(
            contentInput.selectionStart.coerceAtLeast(0),
            contentInput.selectionEnd.coerceAtLeast(0),
        )
        val end = maxOf(
            contentInput.selectionStart.coerceAtLeast(0),
            contentInput.selectionEnd.coerceAtLeast(0),
        )
        // The trailing space separates the token from whatever is typed next. Example: with
        // selection 5..9, "[at=7]Ann[/at] " (15 chars) replaces those 4 chars, and the cursor
        // moves to 20.
        val insert = "$payload "
        editable.replace(start, end, insert)
        applyMentionChipsToEditable(editable)
        val newPos = (start + insert.length).coerceAtMost(editable.length)
        contentInput.setSelection(newPos)
        contentInput.requestFocus()
    }

    private fun launchImagePicker() {
        // Checked before launching because the picker does not know the current count;
        // addSelectedImages still clamps the result.
        if (selectedImageUris.size >= 9) {
            ToastUtils.showToast(this, "最多选择9张图片")
            return
        }
        pickImages.launch(
            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
        )
    }

    /**
     * Keeps existing images first, then new ones in the order picked, and drops anything past 9.
     * For example, 7 existing plus 4 new keeps the 7 and the first 2 new ones. Duplicate URIs are
     * not filtered.
     */
    private fun addSelectedImages(newUris: List<Uri>) {
        val merged = (selectedImageUris + newUris)
        if (merged.size > 9) {
            ToastUtils.showToast(this, "最多选择9张图片")
            selectedImageUris.clear()
            selectedImageUris.addAll(merged.take(9))
        } else {
            selectedImageUris.addAll(newUris)
        }
        composerImageAdapter.submitUris(selectedImageUris)
    }

    private fun removeSelectedImage(position: Int) {
        // Stale or out-of-range positions are ignored rather than throwing.
        if (position !in selectedImageUris.indices) return
        selectedImageUris.removeAt(position)
        composerImageAdapter.submitUris(selectedImageUris)
    }

    private fun clearSelectedImages() {
        selectedImageUris.clear()
        composerImageAdapter.submitUris(selectedImageUris)
    }

    private fun setupSectionSelector() {
        // A locked section shows its name, or "当前分区" when the name is null or blank; without a
        // lock, the sections are fetched for the picker.
        if (lockedSectionId > 0) {
            sectionPickerGroup.visibility = View.GONE
            lockedSectionText.visibility = View.VISIBLE
            lockedSectionText.text = lockedSectionName?.takeIf { it.isNotBlank() } ?: "当前分区"
        } else {
            lockedSectionText.visibility = View.GONE
            sectionPickerGroup.visibility = View.VISIBLE
            loadSections()
        }
    }

    /**
     * Fetches on Dispatchers.IO and resumes on the main thread. It succeeds only with an HTTP
     * success, a non-null body and code 200; null data gives an empty list, and the picker then
     * keeps reporting that sections are loading. On a failure or exception the list stays as it
     * was and a toast explains why.
     */
    private fun loadSections() {
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) { apiService.getCircleSections() }
                val body = response.body()
                if (response.isSuccessful && body != null && body.code == 200) {
                    sections.clear()
                    sections.addAll(body.data ?: emptyList())
                    bindSectionDropdown()
                } else {
                    ToastUtils.showToast(this@CirclePublishActivity, body?.message ?: "分区加载失败")
                }
            } catch (e: Exception) {
                ToastUtils.showToast(this@CirclePublishActivity, "分区加载失败: ${e.message}")
            }
        }
    }

    /**
     * A reload can reorder the list, so any earlier index is dropped and the user has to choose
     * again.
     */
    private fun bindSectionDropdown() {
        selectedSectionIndex = -1
        clearSectionError()
        sectionSelectedText.text = ""
    }

    private fun clearSectionError() {
        sectionErrorText.text = ""
        sectionErrorText.visibility = View.GONE
        // Swaps the picker background back to its normal selector drawable, which undoes
        // setSectionError.
        sectionPicker.background = ContextCompat.getDrawable(
            this,
            R.drawable.bg_circle_section_picker_selector,
        )
    }

    private fun setSectionError(message: String) {
        sectionErrorText.text = message
        sectionErrorText.visibility = View.VISIBLE
        sectionPicker.background = ContextCompat.getDrawable(
            this,
            R.drawable.bg_circle_section_picker_error,
        )
    }

    /**
     * The sheet receives display names (blank names become "未命名分区") and the current index, which
     * is -1 when nothing is chosen. A tap stores the index, shows the name, clears any section
     * error and closes the sheet.
     */
    private fun showSectionPicker() {
        if (sections.isEmpty()) {
            ToastUtils.showToast(this, "分区加载中，请稍候")
            return
        }
        val names = sections.map { it.sectionName?.takeIf { name -> name.isNotBlank() } ?: "未命名分区" }
        val dialog = FrostedSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.sheet_circle_sections, null)
        val recycler = view.findViewById<RecyclerView>(R.id.rvSections)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = CircleSectionSheetAdapter(
            sections = names,
            selectedIndex = selectedSectionIndex,
            onSectionClick = { index ->
                selectedSectionIndex = index
                sectionSelectedText.text = names[index]
                clearSectionError()
                dialog.dismiss()
            },
        )
        dialog.setContentView(view)
        (view.parent as? View)?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        dialog.show()
    }

    /**
     * Clears old field errors, then checks section, title and content in order, stopping at the
     * first failure. The guard is taken only after all checks pass, so a failed check never leaves
     * it held. Title and content are trimmed before they are checked and sent.
     */
    private fun setupSubmit() {
        submitButton.setOnClickListener {
            titleLayout.error = null
            contentLayout.error = null

            val sectionId = resolveSectionId()
            val title = titleInput.text?.toString()?.trim().orEmpty()
            val content = contentInput.text?.toString()?.trim().orEmpty()

            // Besides showing the error, this opens the picker; if sections have not loaded yet,
            // that only shows a toast.
            if (sectionId == null) {
                setSectionError("请选择分区")
                showSectionPicker()
                return@setOnClickListener
            }
            CirclePostTextPolicy.titleError(title)?.let {
                titleLayout.error = it
                titleInput.requestFocus()
                return@setOnClickListener
            }
            CirclePostTextPolicy.contentError(content)?.let {
                contentLayout.error = it
                contentInput.requestFocus()
                return@setOnClickListener
            }
            // Returns false while an earlier edit or publish request has not reached its finally
            // block.
            if (!publishSubmitGuard.tryBegin()) {
                ToastUtils.showToast(this@CirclePublishActivity, "正在提交，请勿重复点击")
                return@setOnClickListener
            }
            if (isEditMode()) {
                edit(title, content)
            } else {
                publish(sectionId, title, content)
            }
        }
    }

    /**
     * Sends the topic id, title and content; the section id is resolved by the caller but not
     * sent. The button is disabled and relabeled until the request ends.
     */
    private fun edit(title: String, content: String) {
        submitButton.isEnabled = false
        val originalText = submitButton.text
        submitButton.text = "保存中..."
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    apiService.editCirclePost(
                        topicId = editTopicId,
                        title = title,
                        content = content,
                    )
                }
                val body = response.body()
                if (response.isSuccessful && body != null && body.code == 200) {
                    CommunityFeedCacheStore.markContentEdited()
                    ToastUtils.showToast(this@CirclePublishActivity, "保存成功")
                    setResult(RESULT_OK)
                    finish()
                } else {
                    ToastUtils.showToast(this@CirclePublishActivity, body?.message ?: "保存失败")
                }
            } catch (e: Exception) {
                ToastUtils.showToast(this@CirclePublishActivity, "保存失败: ${e.message}")
            } finally {
                // After a success the screen is already finishing, so the button stays disabled
                // and the guard stays held; after a failure both are restored so the user can
                // retry.
                if (!isFinishing) {
                    publishSubmitGuard.end()
                    submitButton.isEnabled = true
                    submitButton.text = originalText
                }
            }
        }
    }

    private fun publish(sectionId: Int, title: String, content: String) {
        submitButton.isEnabled = false
        val originalText = submitButton.text
        submitButton.text = "发布中..."
        // Copied on the main thread before the coroutine starts, so later changes to the list
        // cannot affect this upload.
        val urisToUpload = selectedImageUris.toList()
        lifecycleScope.launch {
            try {
                val response = withContext(Dispatchers.IO) {
                    // The content travels as a multipart text part, while the section id and title
                    // are passed as plain arguments.
                    val textBody = AuthorMultipartHelper.textPart(content)
                    val imageParts = urisToUpload.mapIndexed { index, uri ->
                        val baseName = "circle_${index}_${System.currentTimeMillis()}.${extensionForUri(uri)}"
                        // Each image becomes a part under the "images" field with a name such as
                        // "circle_2_<millis>.png"; the time is read again for each image.
                        AuthorMultipartHelper.imagePart(
                            resolver = contentResolver,
                            cacheDir = cacheDir,
                            field = "images",
                            uri = uri,
                            fileName = baseName,
                        )
                    }
                    apiService.publishCirclePost(
                        sectionId = sectionId,
                        title = title,
                        content = textBody,
                        images = imageParts,
                    )
                }
                val body = response.body()
                if (response.isSuccessful && body != null && body.code == 200) {
                    // Clears the strip before finishing, once the server has accepted the post.
                    clearSelectedImages()
                    CommunityFeedCacheStore.markContentEdited()
                    ToastUtils.showToast(this@CirclePublishActivity, "发布成功")
                    setResult(RESULT_OK)
                    finish()
                } else {
                    ToastUtils.showToast(this@CirclePublishActivity, body?.message ?: "发布失败")
                }
            } catch (e: Exception) {
                ToastUtils.showToast(this@CirclePublishActivity, "发布失败: ${e.message}")
            } finally {
                if (!isFinishing) {
                    publishSubmitGuard.end()
                    submitButton.isEnabled = true
                    submitButton.text = originalText
                }
            }
        }
    }

    /**
     * Lowercases the MIME type before matching; anything other than PNG or WebP, including a null
     * type such as that of an unresolvable URI, becomes "jpg" (for example, image/gif).
     */
    private fun extensionForUri(uri: Uri): String {
        return when (contentResolver.getType(uri)?.lowercase()) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }
    }

    private fun resolveSectionId(): Int? {
        // A locked section always wins; otherwise the index must still be valid for the current
        // list, so -1 or an index from an older list gives null.
        if (lockedSectionId > 0) return lockedSectionId
        val index = selectedSectionIndex
        return if (index in sections.indices) sections[index].sectionId else null
    }

    companion object {
        private const val EXTRA_SECTION_ID = "sectionId"
        private const val EXTRA_SECTION_NAME = "sectionName"
        private const val EXTRA_TOPIC_ID = "topicId"
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_CONTENT = "content"

        /**
         * A null section id is stored as 0, which the activity reads as no lock.
         */
        fun createIntent(context: Context, sectionId: Int?, sectionName: String?): Intent {
            return Intent(context, CirclePublishActivity::class.java).apply {
                putExtra(EXTRA_SECTION_ID, sectionId ?: 0)
                putExtra(EXTRA_SECTION_NAME, sectionName)
            }
        }

        /**
         * Builds on createIntent so the same section-lock rules apply; a topicId above 0 is what
         * switches the screen into edit mode.
         */
        fun createEditIntent(
            context: Context,
            topicId: Long,
            sectionId: Int?,
            sectionName: String?,
            title: String?,
            content: String?,
        ): Intent {
            return createIntent(context, sectionId, sectionName).apply {
                putExtra(EXTRA_TOPIC_ID, topicId)
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_CONTENT, content)
            }
        }
    }

    /**
     * Group 1 is the numeric uid and group 2 a name of up to 40 characters with no brackets;
     * tokens with longer names or brackets get no chip. As an instance property it is set at
     * construction, before onCreate first uses it.
     */
    private val mentionTokenPattern = Regex("""\[at=(\d+)]([^\[\]]{0,40})\[/at]""")
}
