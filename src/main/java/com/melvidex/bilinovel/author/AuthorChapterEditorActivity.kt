/*
 * Runs the author's chapter editor in one of three modes picked from intent extras: a new chapter,
 * an existing draft, or an already published chapter. The editor fills the title, isbody, volume
 * and rich-content fields, then sends them to AuthorApiService on the IO dispatcher and applies
 * the results back on the main thread. The mutable draftId and publishedChapterId decide which
 * endpoint publish uses and whether an illustration can be uploaded. For a new chapter, the
 * illustration button saves a draft first to obtain an id. submitGuard keeps publish, save-draft
 * and that pre-save from overlapping, and isUploadingIllustration blocks a second illustration
 * flow. Images count as persisted once a save or publish succeeds. finish asks the editor to clean
 * up any other uploads, and the editor's delete callback runs on a scope that outlives the
 * activity.
 */
package com.melvidex.bilinovel.author

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterRequestEntity
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.AuthorApiService
import com.melvidex.bilinovel.http.Service.AuthorChapterPublishBody
import com.melvidex.bilinovel.http.Service.AuthorDraftItem
import com.melvidex.bilinovel.http.Service.AuthorDraftSaveBody
import com.melvidex.bilinovel.novelcache.NovelReadCacheStore
import com.melvidex.bilinovel.utlis.SubmitThrottle
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.applyAuthorSystemBars
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 写/编辑章节：章节名、内容、所属卷，支持插入插画与保存草稿。
 */
class AuthorChapterEditorActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate only after the access check passes, so finish must check isInitialized
     * before touching it.
     */
    private lateinit var contentEditor: ChapterRichContentEditor

    /**
     * Built on first use, so an activity that fails the access check never creates the service.
     */
    private val api: AuthorApiService by lazy {
        RetrofitClient.getService(AuthorApiService::class.java)
    }
    /**
     * Stays 0 when the extra is missing; the value is sent as-is to every API call.
     */
    private var articleId = 0
    /**
     * Null until a draft exists. saveDraftInternal overwrites it with the server's draftid, so
     * later saves and uploads send that id instead of null.
     */
    private var draftId: Int? = null
    /**
     * When non-null, the screen edits a live chapter: the draft button is hidden, the text is
     * reloaded from the server, and publish calls updateChapter.
     */
    private var publishedChapterId: Int? = null
    /**
     * Set both while a pre-save draft is in flight and while an upload runs. Only the main thread
     * reads and writes it, and it is always reset in a finally block.
     */
    private var isUploadingIllustration = false
    /**
     * Volume choices matched by their chaptername text. selectedVolumeId maps the dropdown text
     * back to an id through this list.
     */
    private val volumeOptions = ArrayList<ChapterRequestEntity>()

    /** 防重复提交：连点「发布」「存草稿」 */
    private val submitGuard = SubmitThrottle.Guard()

    /** 后台删除临时插画（IO） */
    private val cleanupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, as the
     * Activity Result API requires. A null uri means the user cancelled.
     */
    private val pickIllustration =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) uploadIllustration(uri)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returns before setContentView, so on denial no views or editor exist when finish runs.
        if (!AuthorAccess.checkAuthorZoneAccess(this)) {
            finish()
            return
        }
        applyAuthorSystemBars()
        setContentView(R.layout.activity_author_chapter_editor)

        articleId = intent.getIntExtra(EXTRA_ARTICLE_ID, 0)
        // createIntent encodes a null id as 0, so any value of 0 or below is read back as
        // "absent".
        draftId = intent.getIntExtra(EXTRA_DRAFT_ID, 0).takeIf { it > 0 }
        publishedChapterId =
            intent.getIntExtra(EXTRA_PUBLISHED_CHAPTER_ID, 0).takeIf { it > 0 }
        // A missing list becomes empty, which leaves the dropdown blank and makes selectedVolumeId
        // return 0.
        val vols =
            intent.getParcelableArrayListExtra<ChapterRequestEntity>(EXTRA_VOLUMES)
                ?: emptyList()
        volumeOptions.clear()
        volumeOptions.addAll(vols)

        findViewById<MaterialToolbar>(R.id.toolbar).apply {
            // Published mode takes priority: an intent carrying both ids is treated as editing the
            // published chapter.
            title =
                when {
                    publishedChapterId != null -> "编辑已发布章节"
                    draftId != null -> "编辑草稿"
                    else -> "写新章节"
                }
            setNavigationOnClickListener { finish() }
        }

        // A volume id of 0, or one not in the list, falls back to the first volume's name.
        setupVolumeDropdown(intent.getIntExtra(EXTRA_VOLUME_ID, 0))
        findViewById<TextInputEditText>(R.id.etChapterName).setText(
            intent.getStringExtra(EXTRA_DRAFT_TITLE) ?: "",
        )
        // A negative isbody from the intent is shown as "0", matching currentIsbody's clamp.
        val initialIsbody = intent.getIntExtra(EXTRA_DRAFT_ISBODY, 0)
        findViewById<TextInputEditText>(R.id.etIsbody).setText(
            if (initialIsbody >= 0) initialIsbody.toString() else "0",
        )
        // The callback receives nodes the editor wants removed and deletes them on the server via
        // deleteTemporaryIllustration.
        contentEditor =
            ChapterRichContentEditor(
                findViewById(R.id.etContent),
            ) { node -> deleteTemporaryIllustration(node) }
        // In published mode this intent text is shown first and then replaced once
        // loadPublishedContent returns.
        contentEditor.setHtml(intent.getStringExtra(EXTRA_DRAFT_CONTENT) ?: "")

        // Published chapters cannot be saved back as drafts, so the draft button is hidden. Its
        // click listener is still attached below but is unreachable.
        if (publishedChapterId != null) {
            findViewById<MaterialButton>(R.id.btnSaveDraft).visibility = View.GONE
        }

        findViewById<MaterialButton>(R.id.btnSaveDraft).setOnClickListener { saveDraft() }
        findViewById<MaterialButton>(R.id.btnPublish).setOnClickListener { publish() }

        // 插图：未保存草稿时先在后台保存草稿
        findViewById<MaterialButton>(R.id.btnInsertIllustration).setOnClickListener {
            prepareIllustrationPicker()
        }
        // Runs after contentEditor is assigned, because the loaded text is written through it.
        if (publishedChapterId != null) {
            loadPublishedContent()
        }
    }

    /** 关闭时清理未持久化的上传插画 */
    override fun finish() {
        // Deletes images uploaded during this session that were never marked persisted. This also
        // runs after a successful publish, but by then everything has been marked.
        if (::contentEditor.isInitialized) {
            contentEditor.cleanupUnpersistedUploads()
        }
        super.finish()
    }

    companion object {
        private const val EXTRA_ARTICLE_ID = "article_id"
        private const val EXTRA_ARTICLE_NAME = "article_name"
        private const val EXTRA_VOLUME_ID = "volume_id"
        private const val EXTRA_VOLUMES = "volumes"
        private const val EXTRA_DRAFT_ID = "draft_id"
        private const val EXTRA_PUBLISHED_CHAPTER_ID = "published_chapter_id"
        private const val EXTRA_DRAFT_TITLE = "draft_title"
        private const val EXTRA_DRAFT_CONTENT = "draft_content"
        private const val EXTRA_DRAFT_ISBODY = "draft_isbody"

        /**
         * Null ids become 0 and null strings become "", which onCreate reverses with takeIf and
         * the ?: "" fallbacks.
         */
        fun createIntent(
            context: Context,
            articleId: Int,
            articleName: String,
            volumeId: Int,
            volumes: List<ChapterRequestEntity>,
            draftId: Int? = null,
            draftTitle: String? = null,
            draftContent: String? = null,
            draftIsbody: Int = 0,
            publishedChapterId: Int? = null,
        ): Intent =
            Intent(context, AuthorChapterEditorActivity::class.java)
                .putExtra(EXTRA_ARTICLE_ID, articleId)
                .putExtra(EXTRA_ARTICLE_NAME, articleName)
                .putExtra(EXTRA_VOLUME_ID, volumeId)
                .putParcelableArrayListExtra(EXTRA_VOLUMES, ArrayList(volumes))
                .putExtra(EXTRA_DRAFT_ID, draftId ?: 0)
                .putExtra(EXTRA_DRAFT_TITLE, draftTitle.orEmpty())
                .putExtra(EXTRA_DRAFT_CONTENT, draftContent.orEmpty())
                .putExtra(EXTRA_DRAFT_ISBODY, draftIsbody)
                .putExtra(EXTRA_PUBLISHED_CHAPTER_ID, publishedChapterId ?: 0)
    }

    /** 读取 isbody，非数字或负值按 0 */
    private fun currentIsbody(): Int {
        // Examples: " 3 " gives 3, "abc" or empty gives 0, "-2" parses then is clamped to 0.
        val v =
            findViewById<TextInputEditText>(R.id.etIsbody).text
                ?.toString()
                ?.trim()
                ?.toIntOrNull() ?: 0
        return if (v < 0) 0 else v
    }

    private fun loadPublishedContent() {
        // Fetches on IO and writes the fields back on the main thread. A blank server title keeps
        // the intent title. On failure the intent values stay in place and only a toast is shown.
        val chapterId = publishedChapterId ?: return
        lifecycleScope.launch {
            try {
                val row =
                    withContext(Dispatchers.IO) {
                        AuthorApiCaller.unwrap(api.getChapterText(articleId, chapterId))
                    }
                if (row.chaptername.isNotBlank()) {
                    findViewById<TextInputEditText>(R.id.etChapterName).setText(row.chaptername)
                }
                findViewById<TextInputEditText>(R.id.etIsbody).setText(
                    (if (row.isbody < 0) 0 else row.isbody).toString(),
                )
                contentEditor.setHtml(row.text)
            } catch (e: Exception) {
                ToastUtils.showToast(
                    this@AuthorChapterEditorActivity,
                    "加载正文失败: ${e.message}",
                )
            }
        }
    }

    /** 未保存草稿时：须先保存草稿得到 draftId，再上传插画（勿直接选图） */
    private fun prepareIllustrationPicker() {
        if (isUploadingIllustration) return
        // With neither id, the upload endpoint has nothing to attach to, so the current form is
        // saved as a draft before the picker opens.
        if (publishedChapterId == null && draftId == null) {
            val title = findViewById<TextInputEditText>(R.id.etChapterName).text?.toString()?.trim().orEmpty()
            val content = contentEditor.toHtml()
            val volumeId = selectedVolumeId()
            val isbody = currentIsbody()
            // Same checks as saveDraft: title and a volume are required, but the body may be
            // empty.
            if (title.isEmpty() || volumeId < 1) {
                ToastUtils.showToast(
                    this@AuthorChapterEditorActivity,
                    "请先填写标题并选择卷",
                )
                return
            }
            // Shares the guard with publish and saveDraft so this pre-save cannot race a
            // user-triggered save and create two drafts.
            if (!submitGuard.tryBegin()) return
            isUploadingIllustration = true
            lifecycleScope.launch {
                try {
                    // saveDraftInternal assigns draftId on the IO thread, so by the time the
                    // picker result arrives, uploadIllustration sees the new id.
                    withContext(Dispatchers.IO) {
                        saveDraftInternal(title, content, volumeId, isbody)
                    }
                    // The saved HTML already references existing images, so finish must no longer
                    // delete them.
                    contentEditor.markImagesPersisted()
                    // 有 draftId 后再选图
                    pickIllustration.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly,
                        ),
                    )
                } catch (e: Exception) {
                    ToastUtils.showToast(
                        this@AuthorChapterEditorActivity,
                        e.message ?: "保存草稿失败",
                    )
                } finally {
                    // Cleared as soon as the picker is launched, not when the image is chosen, so
                    // the later uploadIllustration call is not rejected by its own guard.
                    isUploadingIllustration = false
                    submitGuard.end()
                }
            }
            return
        }
        // A draft or chapter id already exists, so the picker opens directly.
        pickIllustration.launch(
            PickVisualMediaRequest(
                ActivityResultContracts.PickVisualMedia.ImageOnly,
            ),
        )
    }

    private fun publish() {
        // Claimed before validation. Every early return must call end, or later taps would be
        // ignored.
        if (!submitGuard.tryBegin()) return
        val title = findViewById<TextInputEditText>(R.id.etChapterName).text?.toString()?.trim().orEmpty()
        val content = contentEditor.toHtml()
        val volumeId = selectedVolumeId()
        val isbody = currentIsbody()
        // Unlike drafts, publishing also requires non-empty body HTML.
        if (title.isEmpty() || content.isEmpty() || volumeId < 1) {
            submitGuard.end()
            ToastUtils.showToast(this@AuthorChapterEditorActivity, "请填写标题、正文并选择卷")
            return
        }
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    val cache = NovelReadCacheStore.getInstance(applicationContext)
                    // Snapshotted into locals so the when branches use stable values for the whole
                    // IO block.
                    val editPublishedId = publishedChapterId
                    val draft = draftId
                    when {
                        editPublishedId != null -> {
                            // Editing a published chapter only needs success, so ensureSuccess is
                            // used instead of unwrap.
                            AuthorApiCaller.ensureSuccess(
                                api.updateChapter(
                                    articleId,
                                    editPublishedId,
                                    title,
                                    content,
                                    isbody,
                                ),
                            )
                            // Drops locally cached text and the catalog for this article so
                            // readers fetch the new version. Every branch does the same for the
                            // chapter id it ends up with.
                            cache.invalidateChapterContentSync(articleId, editPublishedId)
                            cache.invalidateCatalogSync(articleId)
                        }
                        draft != null -> {
                            // The current form is saved into the draft first, then the returned
                            // draftid is published. If the second call fails, the draft still
                            // holds the latest text and the error toast is shown.
                            val saved =
                                AuthorApiCaller.unwrap(
                                    api.saveDraft(
                                        AuthorDraftSaveBody(
                                            draftid = draft,
                                            articleid = articleId,
                                            volumeid = volumeId,
                                            chaptername = title,
                                            chaptercontent = content,
                                            isbody = isbody,
                                        ),
                                    ),
                                )
                            val published =
                                AuthorApiCaller.unwrap(api.publishFromDraft(saved.draftid))
                            cache.invalidateChapterContentSync(articleId, published.chapterid)
                            cache.invalidateCatalogSync(articleId)
                        }
                        else -> {
                            // With no id of either kind, the chapter is published directly without
                            // creating a draft.
                            val chapter =
                                AuthorApiCaller.unwrap(
                                    api.publishDirect(
                                        AuthorChapterPublishBody(
                                            articleid = articleId,
                                            volumeId = volumeId,
                                            chaptername = title,
                                            content = content,
                                            isbody = isbody,
                                        ),
                                    ),
                                )
                            cache.invalidateChapterContentSync(articleId, chapter.chapterid)
                            cache.invalidateCatalogSync(articleId)
                        }
                    }
                }
                // 发布成功后正文已持久化，插图不再被 finish 清理
                contentEditor.markImagesPersisted()
                ToastUtils.showToast(
                    this@AuthorChapterEditorActivity,
                    "发布成功",
                )
                // The result is set before finish so the calling screen receives RESULT_OK.
                setResult(RESULT_OK)
                finish()
            } catch (e: Exception) {
                ToastUtils.showToast(
                    this@AuthorChapterEditorActivity,
                    e.message ?: "发布失败",
                )
            } finally {
                // Released on success and failure alike, so a failed publish can be retried.
                submitGuard.end()
            }
        }
    }

    private fun saveDraft() {
        if (!submitGuard.tryBegin()) return
        val title = findViewById<TextInputEditText>(R.id.etChapterName).text?.toString()?.trim().orEmpty()
        val content = contentEditor.toHtml()
        val volumeId = selectedVolumeId()
        val isbody = currentIsbody()
        // Saving a draft needs only a title and a volume. An empty body is allowed here.
        if (title.isEmpty() || volumeId < 1) {
            submitGuard.end()
            ToastUtils.showToast(this@AuthorChapterEditorActivity, "请填写标题并选择卷")
            return
        }
        lifecycleScope.launch {
            try {
                val draft =
                    withContext(Dispatchers.IO) {
                        saveDraftInternal(title, content, volumeId, isbody)
                    }
                draftId = draft.draftid
                // The server's isbody is shown, clamped like currentIsbody, so the field reflects
                // what was stored.
                findViewById<TextInputEditText>(R.id.etIsbody).setText(
                    (if (draft.isbody < 0) 0 else draft.isbody).toString(),
                )
                // Images in the saved HTML are now owned by the draft and must survive finish.
                contentEditor.markImagesPersisted()
                ToastUtils.showToast(this@AuthorChapterEditorActivity, "草稿已保存")
            } catch (e: Exception) {
                ToastUtils.showToast(
                    this@AuthorChapterEditorActivity,
                    e.message ?: "保存失败",
                )
            } finally {
                submitGuard.end()
            }
        }
    }

    /** 保存草稿并更新 draftId，返回保存结果 */
    private suspend fun saveDraftInternal(
        title: String,
        content: String,
        volumeId: Int,
        isbody: Int,
    ): AuthorDraftItem {
        // Sends the current draftId, which is null on the first save, and then stores the returned
        // id. This runs on IO, so draftId is written off the main thread.
        val draft =
            AuthorApiCaller.unwrap(
                api.saveDraft(
                    AuthorDraftSaveBody(
                        draftid = draftId,
                        articleid = articleId,
                        volumeid = volumeId,
                        chaptername = title,
                        chaptercontent = content,
                        isbody = isbody,
                    ),
                ),
            )
        draftId = draft.draftid
        return draft
    }

    private fun selectedVolumeId(): Int {
        val name =
            findViewById<AutoCompleteTextView>(R.id.actvVolume).text?.toString()?.trim().orEmpty()
        // Examples: text equal to a volume's name gives that volume's chapterid; unmatched text
        // gives the first volume's id; an empty list gives 0, which every caller rejects as below
        // 1.
        return volumeOptions.find { it.chaptername == name }?.chapterid ?: volumeOptions.firstOrNull()?.chapterid ?: 0
    }

    private fun setupVolumeDropdown(selectedVolumeId: Int) {
        val dropdown = findViewById<AutoCompleteTextView>(R.id.actvVolume)
        val names = volumeOptions.map { it.chaptername }
        // The adapter shows the same names that selectedVolumeId later matches against.
        dropdown.setAdapter(
            ArrayAdapter(
                this,
                android.R.layout.simple_list_item_1,
                names,
            ),
        )
        val index = volumeOptions.indexOfFirst { it.chapterid == selectedVolumeId }
        if (index >= 0) {
            // The false filter argument sets the text without popping the suggestion list open.
            dropdown.setText(names[index], false)
        } else if (names.isNotEmpty()) {
            dropdown.setText(names[0], false)
        }
    }

    /** 正文插画上传：须已有 draftid 或 chapterid */
    private fun uploadIllustration(uri: Uri) {
        if (isUploadingIllustration) return
        val chapterId = publishedChapterId
        val draft = draftId
        // Reachable only if the picker was opened without an id, so the user is told to save a
        // draft first.
        if (chapterId == null && draft == null) {
            ToastUtils.showToast(
                this@AuthorChapterEditorActivity,
                "请先保存草稿",
            )
            return
        }
        isUploadingIllustration = true
        lifecycleScope.launch {
            try {
                val data =
                    withContext(Dispatchers.IO) {
                        // The timestamp keeps cached part names distinct, for example
                        // chapter_ill_<millis>.png for a PNG.
                        val stamp = System.currentTimeMillis()
                        val ext = extensionForUri(uri)
                        val part =
                            AuthorMultipartHelper.imagePart(
                                contentResolver,
                                cacheDir,
                                "file",
                                uri,
                                "chapter_ill_$stamp.$ext",
                            )
                        // Both ids are sent, and one of them may be null. In published mode
                        // chapterid is set, otherwise draftid is.
                        AuthorApiCaller.unwrap(
                            api.uploadChapterIllustration(
                                articleid = articleId,
                                chapterid = chapterId,
                                draftid = draft,
                                file = part,
                            ),
                        )
                    }
                // The returned upload data becomes an image node in the editor. It stays
                // unpersisted until the next successful save or publish.
                contentEditor.insertUpload(data)
                ToastUtils.showToast(
                    this@AuthorChapterEditorActivity,
                    "插画已插入正文",
                )
            } catch (e: Exception) {
                ToastUtils.showToast(
                    this@AuthorChapterEditorActivity,
                    e.message ?: "插画上传失败",
                )
            } finally {
                isUploadingIllustration = false
            }
        }
    }

    /**
     * The MIME type decides the file suffix. Any type other than PNG or WebP, including an unknown
     * one, becomes jpg.
     */
    private fun extensionForUri(uri: Uri): String =
        when (contentResolver.getType(uri)?.lowercase()) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            else -> "jpg"
        }

    private fun deleteTemporaryIllustration(node: ChapterImageNode) {
        // A node without a positive attachId has no server record to delete.
        if (node.attachId <= 0) return
        // 在启动协程前取当前值
        val service = api
        // The values are copied now because the coroutine may run after the activity has finished
        // or after draftId has changed.
        val targetArticleId = articleId
        val chapterId = publishedChapterId
        val currentDraftId = draftId
        // cleanupScope is not tied to the lifecycle, so deletions started from finish can still
        // complete after the activity is destroyed.
        cleanupScope.launch {
            try {
                AuthorApiCaller.ensureSuccess(
                    service.deleteChapterIllustration(
                        articleid = targetArticleId,
                        chapterid = chapterId,
                        draftid = currentDraftId,
                        attachid = node.attachId,
                    ),
                )
            } catch (e: Exception) {
                // Failures are only logged. The node is gone from the editor either way, and
                // nothing retries the delete.
                Log.w("AuthorChapterEditor", "清理临时插画失败 attachId=${node.attachId}: ${e.message}")
            }
        }
    }
}
