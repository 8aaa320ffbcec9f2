/*
 * Hosts the management screen for one work: it reads the work id and name from the launching
 * intent, fetches the chapter tree on the IO dispatcher, sorts it into one flat list of volume and
 * chapter rows, and draws that list as indented views. Renames, moves, chapter deletes and volume
 * creation go through runAndReload, which calls the API off the main thread, sets RESULT_OK for
 * the caller and refetches the tree. The chapter editor and the work-info editor are both started
 * through one shared launcher, and an OK result from either also triggers a reload. Extension
 * functions in the sibling files use the internal api, articleId, articleName, volumes() and
 * editorLauncher members to handle drafts and single requests.
 */
package com.melvidex.bilinovel.author

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import com.melvidex.bilinovel.R
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterRequestEntity
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.AuthorApiService
import com.melvidex.bilinovel.http.Service.AuthorChapterRow
import com.melvidex.bilinovel.utlis.LanguageMaterialDialogBuilder
import com.melvidex.bilinovel.utlis.ToastUtils
import com.melvidex.bilinovel.utlis.applyAuthorSystemBars
import com.melvidex.bilinovel.utlis.applyStatusBarInsetToTopBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Copies five fields of a tree row into ChapterRequestEntity by position, so this argument order
 * has to stay matched to that constructor's parameter order; volumes() builds its list with it.
 */
internal fun AuthorChapterRow.toChapterRequest(): ChapterRequestEntity {
    return ChapterRequestEntity(
        articleid,
        chapterid,
        chaptername,
        words,
        chaptertype
    )
}

/**
 * Work/chapter management: the volume tree from author/chapter/tree (volume rows, chaptertype 1,
 * followed by their chapters in chapterorder), create/rename/delete volumes and volume covers,
 * edit/move/delete chapters, drafts, edit work info and hide the work.
 */
class AuthorWorkManageActivity : AppCompatActivity() {

    /**
     * Built on first use, so an activity finished by the access check never creates the service;
     * the extension functions send every request through it.
     */
    internal val api: AuthorApiService by lazy { RetrofitClient.getService(AuthorApiService::class.java) }
    /**
     * Stays 0 when the launching intent carries no id extra.
     */
    internal var articleId = 0
    /**
     * Comes from the intent, or from the tree response when the intent gave a blank name, and is
     * passed to every chapter editor launch.
     */
    internal var articleName = ""
    /**
     * Flat, sorted copy of the last successful tree fetch; volume rows (chaptertype 1) and chapter
     * rows share this one list, and a failed fetch leaves it as it was.
     */
    private var rows: List<AuthorChapterRow> = emptyList()
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var treeContainer: LinearLayout
    /**
     * Set while a tree fetch is in flight so loadTree can drop overlapping calls; cleared in its
     * finally block.
     */
    private var loadingTree = false
    /**
     * Volume that the next coverPicker result belongs to, since GetContent hands back only a Uri;
     * it is set just before the picker opens and must be above 0 for the upload to run.
     */
    private var coverVolumeId = 0
    /**
     * Name typed in the new-volume dialog, held while the cover picker is open so
     * newVolumeCoverPicker can create the volume under it.
     */
    private var newVolumeName = ""

    /**
     * An OK result is passed on to this activity's caller and reloads the tree; a cancelled editor
     * changes nothing here.
     */
    internal val editorLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            loadTree()
        }
    }
    /**
     * Uploads the picked image on the IO dispatcher and reports through a toast; unlike
     * runAndReload it neither reloads the tree nor sets a result, and it ignores a null Uri from a
     * cancelled picker.
     */
    private val coverPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val volumeId = coverVolumeId
        if (uri != null && volumeId > 0) {
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { uploadVolumeCoverRequest(uri, volumeId) }
                    ToastUtils.showToast(this@AuthorWorkManageActivity, "卷封面已更新")
                } catch (e: Exception) {
                    ToastUtils.showToast(this@AuthorWorkManageActivity, e.message ?: "上传失败")
                }
            }
        }
    }

    /** The cover picked for the volume named in the new-volume dialog. */
    private val newVolumeCoverPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) runAndReload("卷已创建") { createVolumeRequest(uri, newVolumeName) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check runs before setContentView, so a denied user leaves before the lateinit views
        // are assigned and before loadTree can touch them.
        if (!AuthorAccess.checkAuthorZoneAccess(this)) {
            finish()
            return
        }
        articleId = intent.getIntExtra(EXTRA_ARTICLE_ID, 0)
        articleName = intent.getStringExtra(EXTRA_ARTICLE_NAME).orEmpty()
        applyAuthorSystemBars()
        setContentView(R.layout.activity_author_work_manage)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        applyStatusBarInsetToTopBar(toolbar)
        // A blank name, for example when the intent carried none, falls back to a fixed title.
        toolbar.title = articleName.ifBlank { "章节管理" }
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.inflateMenu(R.menu.author_work_menu)
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.actionAuthorWorkMore) showWorkMenu()
            true
        }
        swipeRefresh = findViewById(R.id.swipeRefresh)
        treeContainer = findViewById(R.id.treeContainer)
        // Pull-to-refresh reuses loadTree, whose guard ignores a pull made while a fetch is
        // already running.
        swipeRefresh.setOnRefreshListener { loadTree() }
        findViewById<View>(R.id.btnNewVolume).setOnClickListener { promptNewVolume() }
        findViewById<View>(R.id.btnNewChapter).setOnClickListener { newChapter() }
        // openDraftPicker suspends while it loads drafts, so it is started in lifecycleScope.
        findViewById<View>(R.id.btnDrafts).setOnClickListener { lifecycleScope.launch { openDraftPicker() } }
        findViewById<View>(R.id.btnEditNovel).setOnClickListener {
            editorLauncher.launch(AuthorNovelEditActivity.createIntent(this, articleId))
        }
        loadTree()
    }

    /** Volumes of the current tree, in the form the chapter editor takes. */
    internal fun volumes(): List<ChapterRequestEntity> =
        rows.filter { it.chaptertype == 1 }.map { it.toChapterRequest() }

    internal fun loadTree() {
        // A call made while a fetch is running is dropped entirely, for example a pull during the
        // reload that follows an editor result.
        if (loadingTree) return
        loadingTree = true
        swipeRefresh.isRefreshing = true
        lifecycleScope.launch {
            try {
                val tree = withContext(Dispatchers.IO) { fetchChapterTree() }
                // volumeIdOf's lastOrNull fallback and newChapter's default volume both depend on
                // the order this sort produces.
                rows = tree.flat.sortedWith(ChapterOrderComparator)
                // The server's name is used only when the intent gave a blank one.
                if (articleName.isBlank() && tree.articlename.isNotBlank()) articleName = tree.articlename
                renderTree()
            } catch (e: Exception) {
                ToastUtils.showToast(this@AuthorWorkManageActivity, e.message ?: "章节加载失败")
            } finally {
                // Runs on success and failure alike, so the spinner and the guard are always
                // reset.
                loadingTree = false
                swipeRefresh.isRefreshing = false
            }
        }
    }

    /**
     * Rebuilds every row view from rows on each call: tapping a volume opens its menu, tapping a
     * chapter opens the editor, and a long press on a chapter opens the chapter menu.
     */
    private fun renderTree() {
        treeContainer.removeAllViews()
        if (rows.isEmpty()) {
            // The placeholder row gets no click listener.
            treeContainer.addView(rowView("还没有卷和章节，先新建一卷吧", null, false))
            return
        }
        rows.forEach { row ->
            if (row.chaptertype == 1) {
                treeContainer.addView(rowView(row.chaptername.ifBlank { "未命名卷" }, null, true).apply {
                    setOnClickListener { showVolumeActions(row) }
                })
            } else {
                treeContainer.addView(rowView(row.chaptername, "${row.words}字", false).apply {
                    setOnClickListener { openChapterEditor(row) }
                    setOnLongClickListener { showChapterActions(row); true }
                })
            }
        }
    }

    /**
     * Builds one row in code: the title takes all the width left over (width 0, weight 1) and the
     * optional meta text sits after it at the end.
     */
    private fun rowView(title: String, meta: String?, volume: Boolean): View {
        val density = resources.displayMetrics.density
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // Volumes start at 16dp and chapters at 32dp, which gives the tree its indentation; at
            // density 2.0 that is 32px against 64px.
            val start = ((if (volume) 16 else 32) * density).toInt()
            setPadding(start, (12 * density).toInt(), (16 * density).toInt(), (12 * density).toInt())
            addView(TextView(context).apply {
                text = title
                textSize = if (volume) 16f else 14f
                if (volume) setTypeface(typeface, Typeface.BOLD)
                setTextColor(ContextCompat.getColor(context, R.color.app_text_primary))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            meta?.let {
                addView(TextView(context).apply {
                    text = it
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(context, R.color.app_text_secondary))
                })
            }
        }
    }

    /**
     * Uses the chapter's own volumeid when it is positive, otherwise the last volume row before it
     * in chapterorder, otherwise 0; with volumes at order 1 (id 10) and 5 (id 20), a chapter at
     * order 7 with volumeid 0 resolves to 20.
     */
    private fun volumeIdOf(chapter: AuthorChapterRow): Int =
        chapter.volumeid.takeIf { it > 0 }
            ?: rows.lastOrNull { it.chaptertype == 1 && it.chapterorder < chapter.chapterorder }?.chapterid
            ?: 0

    /** A new chapter goes into [volumeId], or into the last volume when none is chosen. */
    private fun newChapter(volumeId: Int? = null) {
        val volumes = volumes()
        // With no volume rows there is no volume to pass to the editor, so the call stops here.
        if (volumes.isEmpty()) {
            ToastUtils.showToast(this, "请先新建一卷")
            return
        }
        // An explicit volumeId takes precedence; otherwise the last entry of volumes() is used,
        // which is the last volume in sorted order.
        editorLauncher.launch(
            AuthorChapterEditorActivity.createIntent(this, articleId, articleName, volumeId ?: volumes.last().chapterid, volumes)
        )
    }

    /**
     * Opens a published chapter: its id goes as publishedChapterId, its name as draftTitle, and
     * its volume is resolved through volumeIdOf.
     */
    private fun openChapterEditor(chapter: AuthorChapterRow) {
        editorLauncher.launch(
            AuthorChapterEditorActivity.createIntent(
                this, articleId, articleName, volumeIdOf(chapter), volumes(),
                draftTitle = chapter.chaptername, publishedChapterId = chapter.chapterid
            )
        )
    }

    private fun showVolumeActions(volume: AuthorChapterRow) {
        LanguageMaterialDialogBuilder(this)
            .setTitle(volume.chaptername)
            .setItems(arrayOf("新建章节", "重命名", "上传卷封面", "删除卷")) { _, which ->
                when (which) {
                    0 -> newChapter(volume.chapterid)
                    1 -> promptVolumeName("重命名卷", volume.chaptername) { renameVolume(volume.chapterid, it) }
                    2 -> {
                        // Stored before the picker opens, because the picker callback receives
                        // only the Uri.
                        coverVolumeId = volume.chapterid
                        coverPicker.launch("image/*")
                    }
                    else -> confirm("删除卷", "确定删除「${volume.chaptername}」吗？") {
                        // The delete-and-reload call suspends, so it runs in lifecycleScope after
                        // the user confirms.
                        lifecycleScope.launch { deleteVolumeAndReload(volume.chapterid) }
                    }
                }
            }
            .show()
    }

    private fun showChapterActions(chapter: AuthorChapterRow) {
        LanguageMaterialDialogBuilder(this)
            .setTitle(chapter.chaptername)
            .setItems(arrayOf("编辑", "移动到其他卷", "删除章节")) { _, which ->
                when (which) {
                    0 -> openChapterEditor(chapter)
                    1 -> promptMoveChapter(chapter)
                    else -> confirm("删除章节", "确定删除「${chapter.chaptername}」吗？") {
                        runAndReload("章节已删除") { deleteChapterRequest(chapter.chapterid) }
                    }
                }
            }
            .show()
    }

    private fun promptMoveChapter(chapter: AuthorChapterRow) {
        val current = volumeIdOf(chapter)
        // When the chapter's volume resolves to 0, no volume is excluded and every volume is
        // offered.
        val targets = volumes().filter { it.chapterid != current }
        if (targets.isEmpty()) {
            ToastUtils.showToast(this, "没有其他卷可移动")
            return
        }
        LanguageMaterialDialogBuilder(this)
            .setTitle("移动到")
            .setItems(targets.map { it.chaptername }.toTypedArray()) { _, which ->
                runAndReload("已移动") { moveChapterRequest(chapter.chapterid, targets[which].chapterid) }
            }
            .show()
    }

    /**
     * A null Uri creates the volume without a cover.
     */
    private fun createVolume(name: String) = runAndReload("卷已创建") { createVolumeRequest(null, name) }

    /** The new-volume dialog creates the volume at once, or after a cover is picked for it. */
    private fun promptNewVolume() {
        val view = layoutInflater.inflate(R.layout.dialog_author_new_volume, null)
        val input = view.findViewById<EditText>(R.id.etVolumeName)
        // The custom layout is shown as the dialog view while its EditText is read on confirm, so
        // the positive button creates the volume without a cover.
        val dialog = promptVolumeName("新建卷", "", input, view) { createVolume(it) }
        view.findViewById<View>(R.id.btnCreateVolumeWithCover).setOnClickListener {
            val name = input.text.toString().trim()
            if (name.isEmpty()) {
                ToastUtils.showToast(this, "卷名不能为空")
                return@setOnClickListener
            }
            // The name is stored before the dialog closes and the picker opens; if the picker is
            // cancelled, no volume is created.
            newVolumeName = name
            dialog.dismiss()
            newVolumeCoverPicker.launch("image/*")
        }
    }

    private fun renameVolume(volumeId: Int, name: String) = runAndReload("卷已重命名") { renameVolumeRequest(volumeId, name) }

    /**
     * block runs on the IO dispatcher; on success the toast, setResult and reload follow in that
     * order on the main thread.
     */
    private fun runAndReload(success: String, block: suspend () -> Any?) {
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { block() }
                ToastUtils.showToast(this@AuthorWorkManageActivity, success)
                setResult(Activity.RESULT_OK)
                loadTree()
            } catch (e: Exception) {
                // A failed block shows the exception message and skips both setResult and the
                // reload.
                ToastUtils.showToast(this@AuthorWorkManageActivity, e.message ?: "操作失败")
            }
        }
    }

    private fun showWorkMenu() {
        LanguageMaterialDialogBuilder(this)
            .setItems(arrayOf("编辑作品信息", "草稿箱", "下架作品")) { _, which ->
                when (which) {
                    0 -> editorLauncher.launch(AuthorNovelEditActivity.createIntent(this, articleId))
                    1 -> lifecycleScope.launch { openDraftPicker() }
                    else -> confirm("下架作品", "下架后读者将无法看到该作品，确定继续吗？") {
                        lifecycleScope.launch { hideNovelAndFinish() }
                    }
                }
            }
            .show()
    }

    /**
     * Each call gets a new single-line EditText unless the caller passes one, and the view
     * defaults to that input; the dialog is returned so promptNewVolume can dismiss it.
     */
    private fun promptVolumeName(
        title: String,
        initial: String,
        input: EditText = EditText(this).apply { setSingleLine(); hint = "卷名" },
        view: View = input,
        onConfirm: (String) -> Unit
    ): AlertDialog {
        // The initial text goes in before the dialog is shown, so a rename opens with the current
        // name filled in.
        input.setText(initial)
        return LanguageMaterialDialogBuilder(this)
            .setTitle(title)
            .setView(view)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                val name = input.text.toString().trim()
                // Only a trimmed, non-empty name reaches onConfirm.
                if (name.isEmpty()) ToastUtils.showToast(this, "卷名不能为空") else onConfirm(name)
            }
            .show()
    }

    /**
     * onConfirm runs only on the positive button; cancel does nothing.
     */
    private fun confirm(title: String, message: String, onConfirm: () -> Unit) {
        LanguageMaterialDialogBuilder(this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ -> onConfirm() }
            .show()
    }

    companion object {
        /**
         * Both keys are shared by createIntent and onCreate and must stay identical.
         */
        private const val EXTRA_ARTICLE_ID = "articleId"
        private const val EXTRA_ARTICLE_NAME = "articleName"

        fun createIntent(context: Context, articleId: Int, articleName: String): Intent =
            Intent(context, AuthorWorkManageActivity::class.java)
                .putExtra(EXTRA_ARTICLE_ID, articleId)
                .putExtra(EXTRA_ARTICLE_NAME, articleName)
    }
}
