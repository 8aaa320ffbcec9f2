/*
 * Drives the author zone screens in Robolectric and then checks what readers get back through
 * ReaderCacheRepository and RetrofitClient. Each test calls logIn to reset StandIn.server, sign a
 * user in and cache a group id. It then builds the management, chapter editor, novel edit or zone
 * activity and acts on it by clicking views. Dialogs and toasts are read from the latest ones
 * Robolectric recorded, so every step waits with StandIn.idleUntil before reading them. Activities
 * started for a result are never launched by Robolectric, so the tests build each one from the
 * captured intent and hand RESULT_OK back by hand.
 */
package com.melvidex.bilinovel

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.author.AuthorAccess
import com.melvidex.bilinovel.author.AuthorChapterEditorActivity
import com.melvidex.bilinovel.author.AuthorNovelEditActivity
import com.melvidex.bilinovel.author.AuthorWorkManageActivity
import com.melvidex.bilinovel.author.AuthorZoneActivity
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.AuthorApiService
import com.melvidex.bilinovel.http.Service.GetChapterRequest
import com.melvidex.bilinovel.http.Service.GetNovelRequest
import com.melvidex.bilinovel.http.Service.VoteApiService
import com.melvidex.bilinovel.http.Service.VoteRequest
import com.melvidex.bilinovel.novelcache.ReaderCacheRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AuthorZoneTest {
    companion object {
        /**
         * Reading StandIn.server once before any test makes its initialization run before the
         * first activity is built.
         */
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    /**
     * A getter rather than a stored value, so each use reads the Application of the test that is
     * running now.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** Logs in and caches the group id, as UserFragment does from user/getuserInfo. */
    private fun logIn(uname: String, uid: Int, groupId: Int) {
        // The reset comes first, so volumes, chapters, votes and hidden works that an earlier test
        // made don't show up in this test's tree or lists.
        StandIn.server.reset()
        StandIn.logIn(uname, uid)
        StandIn.tokenFromThisTest()
        // AuthorAccess reads this cached id on the client to let the user into the zone screens.
        // The last test shows that the server runs its own check regardless of this cache.
        AuthorAccess.cacheGroupId(app, groupId)
    }

    /**
     * Opens the management screen for work 5 and waits until its seeded first chapter row shows.
     * The result of the wait is not asserted, so a tree that never loads only fails later, at the
     * caller's own checks.
     */
    private fun manage(): AuthorWorkManageActivity = Robolectric.buildActivity(
        AuthorWorkManageActivity::class.java, AuthorWorkManageActivity.createIntent(app, 5, "灯塔下的手稿"),
    ).setup().get().also { a -> StandIn.idleUntil { "第一章 潮声" in tree(a) } }

    /**
     * Returns every text under the tree container in view order: volume names, chapter names and
     * the word-count labels that end in 字. Several asserts filter those labels out to compare only
     * names.
     */
    private fun tree(a: Activity) = StandIn.texts(a.findViewById(R.id.treeContainer))

    /**
     * Joins the texts of the latest toast's view, or gives an empty string when no toast has been
     * shown. Tests pass it as the failure message of their waits.
     */
    private fun toast() = ShadowToast.getLatestToast()?.view?.let { StandIn.texts(it).joinToString() }.orEmpty()

    /**
     * The cast fails the test when the latest dialog is not an AlertDialog, for example when no
     * dialog has opened yet.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Looks only at direct children of the tree container, so each row counts as a whole. It
     * throws when no row holds the title.
     */
    private fun rowOf(a: Activity, title: String): View {
        val rows = a.findViewById<ViewGroup>(R.id.treeContainer)
        return (0 until rows.childCount).map { rows.getChildAt(it) }.first { title in StandIn.texts(it) }
    }

    private fun tapRow(a: Activity, title: String) = rowOf(a, title).performClick()

    /**
     * Chooses an item in the latest dialog's list by its label. performItemClick needs an item
     * view, so one is built from the adapter. The move test calls this twice in a row: once for
     * the action menu and once for the target volume dialog that opens next.
     */
    private fun pick(item: String) {
        val list = dialog().listView
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    }

    /**
     * With text, the first EditText in the dialog is filled before the positive button is pressed.
     * Delete confirmations pass no text.
     */
    private fun confirm(text: String? = null) {
        val d = dialog()
        if (text != null) findEdit(d.window!!.decorView)!!.setText(text)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the view tree holds
     * none.
     */
    private fun findEdit(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEdit(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun authorWritesAChapterThroughADraftAndReadersGetIt() {
        logIn("writer", 1005, AuthorAccess.AUTHOR_GROUP_ID)
        val reader = ReaderCacheRepository(app, RetrofitClient.instance)
        // Work 5 starts with one volume. This read also fills the reader's catalog cache, so the
        // later read only sees the new volume if publishing dropped that cache.
        assertEquals(1, runBlocking { reader.catalog(5, false) }!!.volumes.size)
        val a = manage()

        a.findViewById<View>(R.id.btnNewVolume).performClick()
        confirm("第二卷 远航")
        assertTrue(toast(), StandIn.idleUntil { "第二卷 远航" in tree(a) })

        a.findViewById<View>(R.id.btnNewChapter).performClick()
        // The new chapter button starts the editor for a result. The test builds the editor itself
        // from that intent and later returns the result with the same intent.
        val editorIntent = shadowOf(a).nextStartedActivityForResult.intent
        val editor = Robolectric.buildActivity(AuthorChapterEditorActivity::class.java, editorIntent).setup().get()
        editor.findViewById<EditText>(R.id.etChapterName).setText("第二章 出海")
        editor.findViewById<EditText>(R.id.etContent).setText("船离开了港口。\n海鸥跟在后面。")
        editor.findViewById<View>(R.id.btnSaveDraft).performClick()
        // Waits for the toast saying the draft was saved. The drafts dialog is only checked after
        // that.
        assertTrue(toast(), StandIn.idleUntil { toast() == "草稿已保存" })

        a.findViewById<View>(R.id.btnDrafts).performClick()
        assertTrue(StandIn.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The count is 14, the 7 + 7 characters of the two lines, so the line break is not
        // counted.
        assertEquals("第二章 出海 (14字)", dialog().listView.adapter.getItem(0).toString())
        dialog().dismiss()

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // past the editor's double-submit guard
        editor.findViewById<View>(R.id.btnPublish).performClick()
        assertTrue(toast(), StandIn.idleUntil { editor.isFinishing })
        // Handing RESULT_OK back to the management screen is what makes it reload its tree with
        // the published chapter.
        shadowOf(a).receiveResult(editorIntent, Activity.RESULT_OK, null)
        assertTrue(StandIn.idleUntil { "第二章 出海" in tree(a) })
        // The expected order puts the new volume after the first one, with the published chapter
        // under it.
        assertEquals(listOf("第一卷 灯塔", "第一章 潮声", "第二卷 远航", "第二章 出海"), tree(a).filterNot { it.endsWith("字") })

        // The editor dropped the reader's cached catalog, so the next automatic load fetches the new one.
        val volume = runBlocking { reader.catalog(5, false) }!!.volumes.single { it.chaptername == "第二卷 远航" }
        val chapter = volume.chapterList.single()
        assertEquals("第二章 出海", chapter.chaptername)
        assertEquals("船离开了港口。\n海鸥跟在后面。", runBlocking { reader.text(5, chapter.chapterid) }.text)
    }

    @Test
    fun editingAPublishedChapterReachesReaders() {
        logIn("writer", 1005, AuthorAccess.AUTHOR_GROUP_ID)
        val reader = ReaderCacheRepository(app, RetrofitClient.instance)
        // Reading chapter 5001 first caches its seeded text in the reader, so the final assert
        // passes only if publishing the edit dropped that entry.
        assertTrue(runBlocking { reader.text(5, 5001) }.text.startsWith("潮水拍打着礁石"))
        val a = manage()

        tapRow(a, "第一章 潮声")
        val editor = Robolectric.buildActivity(
            AuthorChapterEditorActivity::class.java, shadowOf(a).nextStartedActivityForResult.intent,
        ).setup().get()
        val content = editor.findViewById<EditText>(R.id.etContent)
        // Waits for the server text to load into the editor before replacing it, so the load
        // cannot overwrite the new text.
        assertTrue(StandIn.idleUntil { content.text.startsWith("潮水拍打着礁石") })
        // When an existing chapter is edited, the save-draft button is hidden and only publishing
        // is offered.
        assertEquals(View.GONE, editor.findViewById<View>(R.id.btnSaveDraft).visibility)
        content.setText("潮水退去了。\n灯塔亮了。")
        editor.findViewById<View>(R.id.btnPublish).performClick()
        assertTrue(toast(), StandIn.idleUntil { editor.isFinishing })

        // The editor dropped the reader's cached text of that chapter.
        assertEquals("潮水退去了。\n灯塔亮了。", runBlocking { reader.text(5, 5001) }.text)
    }

    @Test
    fun anIllustrationGoesIntoThePublishedChapter() {
        logIn("writer", 1005, AuthorAccess.AUTHOR_GROUP_ID)
        val a = manage()
        a.findViewById<View>(R.id.btnNewChapter).performClick()
        val editor = Robolectric.buildActivity(
            AuthorChapterEditorActivity::class.java, shadowOf(a).nextStartedActivityForResult.intent,
        ).setup().get()
        editor.findViewById<EditText>(R.id.etChapterName).setText("第二章 灯")
        editor.findViewById<EditText>(R.id.etContent).setText("灯亮了。")

        // A new chapter is saved as a draft first, then the picker opens.
        editor.findViewById<View>(R.id.btnInsertIllustration).performClick()
        var picker: Intent? = null
        // The picker intent is only started after the draft save has finished, so the test polls
        // for it. The lambda stores it in picker for the next step.
        assertTrue(StandIn.idleUntil { picker = shadowOf(editor).nextStartedActivityForResult?.intent; picker != null })
        // A 64-byte file with the bytes 0 to 63 gives the upload some content. The test does not
        // rely on it being a real image.
        val image = File(app.cacheDir, "lamp.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // Returns the file as the picked image. The editor uploads it and puts it into the text.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        assertTrue(toast(), StandIn.idleUntil { toast() == "插画已插入正文" })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        editor.findViewById<View>(R.id.btnPublish).performClick()
        assertTrue(toast(), StandIn.idleUntil { editor.isFinishing })

        val reader = ReaderCacheRepository(app, RetrofitClient.instance)
        // The new chapter is added as the last one in the work's single volume.
        val chapter = runBlocking { reader.catalog(5, false) }!!.volumes.single().chapterList.last()
        val text = runBlocking { reader.text(5, chapter.chapterid) }
        assertEquals("第二章 灯", chapter.chaptername)
        assertEquals("灯亮了。", text.text)
        // The published text carries exactly one image, and its path is the one the upload got
        // while the chapter was still a draft of work 5.
        assertTrue(text.images.toString(), "/attachment/0/5/_draft/" in text.images.single().path)
    }

    @Test
    fun editingTheWorksInfoShowsToReaders() {
        logIn("writer", 1005, AuthorAccess.AUTHOR_GROUP_ID)
        val edit = Robolectric.buildActivity(
            AuthorNovelEditActivity::class.java, AuthorNovelEditActivity.createIntent(app, 5),
        ).setup().get()
        val title = edit.findViewById<EditText>(R.id.etTitle)
        // Waits until the novel's stored title is loaded, so the edit replaces loaded data and not
        // an empty form.
        assertTrue(StandIn.idleUntil { title.text.toString() == "灯塔下的手稿" })
        title.setText("灯塔手稿")
        edit.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(toast(), StandIn.idleUntil { edit.isFinishing })

        val info = runBlocking { RetrofitClient.instance.getNovel(GetNovelRequest(5), false) }.body()!!.data
        assertEquals("灯塔手稿", info.articleName)
        // The intro is unchanged, so saving a new title kept the other loaded fields as they were.
        assertEquals("海边灯塔里留下的一叠手稿。", info.intro)
    }

    @Test
    fun renamingCoveringAndDeletingAVolumeShowInTheTree() {
        logIn("writer", 1005, AuthorAccess.AUTHOR_GROUP_ID)
        val a = manage()

        // Tapping a volume row opens its action list. pick then chooses rename, and confirm types
        // the new name.
        tapRow(a, "第一卷 灯塔")
        pick("重命名")
        confirm("第一卷 守夜")
        assertTrue(tree(a).toString(), StandIn.idleUntil { "第一卷 守夜" in tree(a) })
        assertFalse("第一卷 灯塔" in tree(a))

        // Its cover: readers' catalog shows the uploaded one.
        tapRow(a, "第一卷 守夜")
        pick("上传卷封面")
        val image = File(app.cacheDir, "cover.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // The cover action starts an image picker for a result, and the picked file is handed back
        // as if the user chose it.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        assertTrue(toast(), StandIn.idleUntil { toast() == "卷封面已更新" })
        val catalog = runBlocking { ReaderCacheRepository(app, RetrofitClient.instance).catalog(5, false) }!!
        // The cover shown in the reader catalog now points at an uploaded volume image path.
        assertTrue(catalog.volumes.single().cover, "/img/vol-500-" in catalog.volumes.single().cover)

        // A volume still holding chapters is kept.
        tapRow(a, "第一卷 守夜")
        pick("删除卷")
        confirm()
        assertTrue(toast(), StandIn.idleUntil { toast().startsWith("卷内还有章节") })

        // An empty volume is made so the delete can be seen to succeed when no chapters stop it.
        a.findViewById<View>(R.id.btnNewVolume).performClick()
        confirm("番外")
        assertTrue(StandIn.idleUntil { "番外" in tree(a) })
        tapRow(a, "番外")
        pick("删除卷")
        confirm()
        assertTrue(StandIn.idleUntil { "番外" !in tree(a) })
        // Deleting the empty volume left the renamed first volume in place.
        assertTrue("第一卷 守夜" in tree(a))
    }

    @Test
    fun aNewVolumeTakesTheCoverPickedInItsDialog() {
        logIn("writer", 1005, AuthorAccess.AUTHOR_GROUP_ID)
        val a = manage()
        a.findViewById<View>(R.id.btnNewVolume).performClick()
        val d = dialog()
        d.findViewById<EditText>(R.id.etVolumeName)!!.setText("第二卷 远航")
        // This button, unlike the positive button, opens an image picker first. The volume appears
        // only after an image comes back.
        d.findViewById<View>(R.id.btnCreateVolumeWithCover)!!.performClick()
        val image = File(app.cacheDir, "cover.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        assertTrue(toast(), StandIn.idleUntil { "第二卷 远航" in tree(a) })
        // Checks the cover through the author API's chapter tree, not only on screen.
        val tree = runBlocking { RetrofitClient.getService(AuthorApiService::class.java).chapterTree(5) }.body()!!.data!!
        val cover = tree.volumes.single { it.chaptername == "第二卷 远航" }.cover
        assertTrue(cover, "/img/vol-" in cover)
    }

    @Test
    fun aVolumesActionsStartAChapterInThatVolume() {
        logIn("writer", 1005, AuthorAccess.AUTHOR_GROUP_ID)
        val a = manage()
        a.findViewById<View>(R.id.btnNewVolume).performClick()
        confirm("第二卷 远航")
        assertTrue(StandIn.idleUntil { "第二卷 远航" in tree(a) })

        tapRow(a, "第一卷 灯塔")
        pick("新建章节")
        val editorIntent = shadowOf(a).nextStartedActivityForResult.intent
        val editor = Robolectric.buildActivity(AuthorChapterEditorActivity::class.java, editorIntent).setup().get()
        editor.findViewById<EditText>(R.id.etChapterName).setText("第二章 雾")
        editor.findViewById<EditText>(R.id.etContent).setText("雾从海上来。")
        editor.findViewById<View>(R.id.btnPublish).performClick()
        assertTrue(toast(), StandIn.idleUntil { editor.isFinishing })
        shadowOf(a).receiveResult(editorIntent, Activity.RESULT_OK, null)
        assertTrue(StandIn.idleUntil { "第二章 雾" in tree(a) })
        // The chapter started from the first volume's actions goes under that volume, ahead of the
        // second volume.
        assertEquals(listOf("第一卷 灯塔", "第一章 潮声", "第二章 雾", "第二卷 远航"), tree(a).filterNot { it.endsWith("字") })
    }

    @Test
    fun movingAndDeletingAChapterShowInTheTreeAndToReaders() {
        logIn("writer", 1005, AuthorAccess.AUTHOR_GROUP_ID)
        val a = manage()
        a.findViewById<View>(R.id.btnNewVolume).performClick()
        confirm("第二卷 远航")
        assertTrue(StandIn.idleUntil { "第二卷 远航" in tree(a) })

        // A long click opens the chapter's actions, while a tap opens the editor, as the edit test
        // shows.
        rowOf(a, "第一章 潮声").performLongClick()
        pick("移动到其他卷")
        pick("第二卷 远航")
        // After the move the texts read 第一卷 灯塔, 第二卷 远航, 第一章 潮声, 17字. So the chapter sits at index
        // 2 under the second volume, and its word count is the last text.
        assertTrue(toast(), StandIn.idleUntil { tree(a).last() == "17字" && tree(a).indexOf("第一章 潮声") == 2 })

        rowOf(a, "第一章 潮声").performLongClick()
        pick("删除章节")
        confirm()
        assertTrue(toast(), StandIn.idleUntil { "第一章 潮声" !in tree(a) })
        // Once deleted, the chapter's text answers with code 404 through the reader API as well.
        val gone = runBlocking { RetrofitClient.instance.getNovelText(5, 5001) }.body()!!
        assertEquals(404, gone.code)
    }

    @Test
    fun myWorksListTheAuthorsOwnWorkWithItsRewardRecords() {
        logIn("writer", 1005, AuthorAccess.AUTHOR_GROUP_ID)
        val zone = Robolectric.buildActivity(AuthorZoneActivity::class.java, AuthorZoneActivity.createIntent(app)).setup().get()
        val list = zone.findViewById<RecyclerView>(R.id.rvNovels)
        assertTrue(StandIn.idleUntil { list.adapter?.itemCount == 1 })
        // Measuring and laying out the RecyclerView makes it create its row views, so their texts
        // and the first child can be read.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertTrue(StandIn.texts(list).toString(), "灯塔下的手稿" in StandIn.texts(list))

        // A recommendation vote on the work shows in its reward records.
        val vote = runBlocking { RetrofitClient.getInstance().create(VoteApiService::class.java).addVote(VoteRequest(5)) }
        assertEquals(200, vote.body()!!.code)
        list.getChildAt(0).performLongClick()
        // A long click on the work opens a dialog. Its reward records row then opens the list of
        // records.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rowRewardRecords).performClick()
        val records = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.rewardRecordContainer)
        assertTrue(StandIn.idleUntil { "投出 1 张推荐票" in StandIn.texts(records) })
        ShadowDialog.getLatestDialog().dismiss()

        // Hiding the work: counted as hidden, and readers no longer find it.
        list.getChildAt(0).performLongClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rowHideWork).performClick()
        confirm()
        // The hidden-works counter shows 1 once the hide is confirmed.
        assertTrue(toast(), StandIn.idleUntil { zone.findViewById<TextView>(R.id.tvHiddenCount).text == "1" })
        // A hidden work answers with code 404 to the reader API.
        val hidden = runBlocking { RetrofitClient.instance.getChapter(GetChapterRequest(5)) }.body()!!
        assertEquals(404, hidden.code)

        // Another author's work is not theirs to manage.
        val api = RetrofitClient.getService(AuthorApiService::class.java)
        // Work 1 belongs to another author, so the author API refuses its chapter tree with 403.
        assertEquals(403, runBlocking { api.chapterTree(1) }.body()!!.code)
    }

    @Test
    fun usersOutsideTheAuthorGroupsAreKeptOut() {
        logIn("reader", 1001, 3)
        val zone = Robolectric.buildActivity(AuthorZoneActivity::class.java, AuthorZoneActivity.createIntent(app)).setup().get()
        // A user in group 3 is sent out while the screen is created, with a toast telling them who
        // may use the zone.
        assertTrue(zone.isFinishing)
        assertEquals("仅作者、用爱发电用户或管理员可使用作者专区", toast())

        // A tampered group cache gets past the screen but not the server.
        AuthorAccess.cacheGroupId(app, AuthorAccess.AUTHOR_GROUP_ID)
        val body = runBlocking { RetrofitClient.getService(AuthorApiService::class.java).listMyNovels() }.body()!!
        // The server answers 403 even though the cached group id now passes the client check.
        assertEquals(403, body.code)
    }
}
