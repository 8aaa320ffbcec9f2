/*
 * Drives the book detail page (NovelInfoActivity) under Robolectric against the StandIn server and
 * checks its header, shelf toggle, daily recommendation vote, flower and egg gifts, rating sheet,
 * catalog sheet and interaction records. Before each test, fresh resets the server and logs in as
 * reader 1001. Every page is opened through open, which keeps its controller so closePages can
 * tear it down afterwards. The page fills itself asynchronously, so checks go through waitFor,
 * which turns StandIn.idleUntil's result into an assertion. Toasts, dialogs and started activities
 * are read back through Robolectric's shadows.
 */
package com.melvidex.bilinovel

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.melvidex.bilinovel.Bookshelf.BookshelfRepository
import com.melvidex.bilinovel.Bookshelf.ShelfSession
import androidx.appcompat.app.AlertDialog
import com.melvidex.bilinovel.NovelInfo.EggGiftBottomSheetFragment
import com.melvidex.bilinovel.NovelInfo.InteractionActivity
import com.melvidex.bilinovel.NovelInfo.RatingRequest
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.catalogFragment.BottomSheetFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The book detail page and its sheets, against the stand-in (book 1: 星屑图书馆, 2 volumes, 3 chapters; 640 flowers). */
@RunWith(RobolectricTestRunner::class)
class NovelInfoDetailTest {
    companion object {
        /**
         * Reading StandIn.server once before any test forces it into being up front, so it exists
         * before fresh resets it.
         */
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    /**
     * Each test starts from the same server data no matter what earlier tests shelved, voted or
     * rated, always as reader 1001.
     */
    @Before
    fun fresh() {
        StandIn.tokenFromThisTest()
        StandIn.server.reset()
        StandIn.logIn("reader", 1001)
    }

    /**
     * Controllers of the pages opened in the current test, in opening order, so closePages can
     * take each one through pause, stop and destroy.
     */
    private val pages = mutableListOf<ActivityController<NovelInfoActivity>>()

    /** Pages end with the test, so no late answer of theirs (to a token the next reset drops) logs the next test out. */
    @After
    fun closePages() {
        pages.forEach { it.pause().stop().destroy() }
    }

    /**
     * Puts the id in the "articleId" extra, book 1 by default, and records the controller before
     * setup, so closePages still sees the page if setup throws part way.
     */
    private fun open(articleId: Int = 1): NovelInfoActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), NovelInfoActivity::class.java).putExtra("articleId", articleId)
        return Robolectric.buildActivity(NovelInfoActivity::class.java, intent).also { pages += it }.setup().get()
    }

    private fun NovelInfoActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The Boolean from StandIn.idleUntil becomes the assertion, with what as the failure message,
     * so a condition that never comes true fails the test instead of passing silently.
     */
    private fun waitFor(what: String, done: () -> Boolean) = assertTrue(what, StandIn.idleUntil(done))

    /** ToastUtils shows its own view in the foreground; its text is read from there. */
    private fun lastToast(): String? = ShadowToast.getLatestToast()?.let { t -> t.view?.let { StandIn.texts(it).joinToString("") } }
        ?: ShadowToast.getTextOfLatestToast()

    /** Taps [button] of the vote's confirmation dialog. */
    private fun answerVote(button: Int) = ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()

    /**
     * Reads the shelf from the server with force = true, so the check reflects what the server
     * stored, not only the page's label. runBlocking waits for load; ids holds whatever the
     * callback set, and stays empty if it never ran. The !! requires a current session.
     */
    private fun shelfIds(): List<Int> = runBlocking {
        var ids = emptyList<Int>()
        val app = RuntimeEnvironment.getApplication()
        BookshelfRepository(app).load(ShelfSession.current(app)!!, null, force = true) { ids = it.books.map { b -> b.articleid } }
        ids
    }

    @Test
    fun detailShowsTitleAuthorAndChapterCount() {
        // Book 1's counts match the class comment: 2 volumes and 3 chapters give "共 2 卷 · 3 章".
        val page = open()
        waitFor("title, author and catalog") {
            page.text(R.id.novelTitle) == "星屑图书馆" && page.text(R.id.novelAuthor) == "青野遥" &&
                page.text(R.id.allVolumesLabel) == "共 2 卷 · 3 章"
        }
    }

    @Test
    fun shelfButtonAddsTheBookThenRemovesIt() {
        // Book 4 is not on reader's shelf at the start, so the first tap adds it and the second
        // removes it.
        val page = open(4)
        waitFor("shelf state checked") { page.text(R.id.footerFavoriteLabel) == "加入书架" && page.text(R.id.novelTitle) == "银河便利店" }
        page.findViewById<View>(R.id.addToBookshelf).performClick()
        // The second tap comes only once the page knows both its shelf state and the case id.
        waitFor("added, case id known") { page.isInBookcase && page.currentBookcaseCaseId != null }
        assertEquals("已在书架", page.text(R.id.footerFavoriteLabel))
        assertTrue(4 in shelfIds())
        page.findViewById<View>(R.id.addToBookshelf).performClick()
        waitFor("removed") { page.text(R.id.footerFavoriteLabel) == "加入书架" }
        assertTrue(4 !in shelfIds())
    }

    @Test
    fun voteAsksFirstAndASecondTheSameDayIsRefused() {
        val page = open(2)
        // Cancelled, nothing is sent: the confirmed vote below is the day's first.
        page.findViewById<View>(R.id.btnFooterRecommend).performClick()
        // The cancel button closes the dialog and leaves the footer label unchanged.
        answerVote(R.id.btnVoteCancel)
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
        assertEquals("推荐", page.text(R.id.footerRecommendLabel))
        page.findViewById<View>(R.id.btnFooterRecommend).performClick()
        answerVote(R.id.btnVoteConfirm)
        waitFor("voted") { page.text(R.id.footerRecommendLabel) == "今日已推荐" }
        assertEquals("投票成功", lastToast())
        // After the vote succeeds, the page reads the vote count again.
        waitFor("count refreshed") { page.text(R.id.votesNumber) == "1501" }

        // A page opened later learns of today's vote from the server and refuses a second one.
        val again = open(2)
        waitFor("status read") { again.hasVotedToday }
        again.findViewById<View>(R.id.voteLayout).performClick()
        assertEquals("今日已投过推荐票", lastToast())
        // Sent anyway (the status check had not answered), the server refuses and the page marks the vote done.
        again.hasVotedToday = false
        again.findViewById<View>(R.id.voteLayout).performClick()
        answerVote(R.id.btnVoteConfirm)
        waitFor("refused") { lastToast() == "今日已给该书投过推荐票" && again.hasVotedToday }
        // The count stays at 1501, so the refused vote added nothing.
        assertEquals("1501", again.text(R.id.votesNumber))
    }

    @Test
    fun sendingFlowersLowersTheStockAndRaisesTheBooksCount() {
        // Book 1 starts at 640 flowers, as in the class comment.
        val page = open()
        waitFor("flower count") { page.text(R.id.flowerNumber) == "640" }
        page.findViewById<View>(R.id.flowerLayout).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // Before a send, the stock field holds the bare number 5; after a send it reads "库存 2 朵".
        // The 2 is 5 - 3, and the book's total is 640 + 3 = 643.
        waitFor("balance loaded") { sheet.text(R.id.tvStock) == "5" && sheet.text(R.id.tvNovelStat) == "本书鲜花累计：640 朵" }
        sheet.findViewById<EditText>(R.id.etSendCount).setText("3")
        sheet.findViewById<View>(R.id.btnSend).performClick()
        waitFor("sent") { sheet.text(R.id.tvStock) == "库存 2 朵" && sheet.text(R.id.tvNovelStat) == "本书鲜花累计：643 朵" }
        waitFor("page count") { page.text(R.id.flowerNumber) == "643" }

        // More than the stock is refused before any request.
        sheet.findViewById<EditText>(R.id.etSendCount).setText("9")
        sheet.findViewById<View>(R.id.btnSend).performClick()
        // The toast names the current stock of 2, which is below the 9 asked.
        assertEquals("鲜花库存不足，当前 2", lastToast())

        // Exchange: gold is the default currency and reader has none; points pay 10 a flower.
        sheet.findViewById<EditText>(R.id.etExchangeCount).setText("3")
        sheet.findViewById<View>(R.id.btnExchange).performClick()
        waitFor("gold refused") { lastToast() == "金币余额不足" }
        sheet.findViewById<View>(R.id.rbScore).performClick()
        sheet.findViewById<View>(R.id.btnExchange).performClick()
        // Three flowers at 10 points each cost 30 points, leaving 90. The stock goes back from 2
        // to 2 + 3 = 5.
        waitFor("exchanged") { sheet.text(R.id.tvStock) == "5" && sheet.text(R.id.tvScore) == "90" }
    }

    @Test
    fun ratingIsStoredAndReadBack() {
        // Book 4 has no rating from reader yet, so the sheet's button first reads "送出" and, after
        // a rating, "更新".
        val page = open(4)
        waitFor("loaded") { page.text(R.id.novelTitle) == "银河便利店" }
        page.findViewById<View>(R.id.ratingLayout).performClick()
        var sheet = ShadowDialog.getLatestDialog()
        waitFor("no rating yet") { sheet.text(R.id.tvSubmit) == "送出" }
        val bar = sheet.findViewById<RatingBar>(R.id.ratingBar)
        // The test calls the bar's listener directly with fromUser = true, as a drag would,
        // because the sheet reacts to that callback and not to setting rating.
        bar.onRatingBarChangeListener.onRatingChanged(bar, 4f, true)
        sheet.findViewById<View>(R.id.tvSubmit).performClick()
        // The footer shows the rating with one decimal, and submitting also closes the sheet.
        waitFor("rated") { page.text(R.id.footerRatingLabel) == "已评 4.0" && !sheet.isShowing }
        assertEquals("评分成功", lastToast())

        page.findViewById<View>(R.id.ratingLayout).performClick()
        sheet = ShadowDialog.getLatestDialog()
        waitFor("read back") { sheet.text(R.id.tvSubmit) == "更新" }
        assertEquals(4f, sheet.findViewById<RatingBar>(R.id.ratingBar).rating)
        // Four stars are labelled "较好"; the next test shows that three stars give "一般".
        assertEquals("较好", sheet.text(R.id.tvRatingText))
    }

    @Test
    fun myRatingShowsOnThePageAndTheSheetOpensOnIt() {
        // RatingBar's rating of 3 for book 4 is stored through the app's own client before the
        // page opens, so the page must read it from the server.
        runBlocking { RetrofitClient.instance.submitRating(RatingRequest(4, 3)) }
        val page = open(4)
        waitFor("my rating") { page.text(R.id.myRatingLabel) == "我的评分 3.0" }
        assertEquals(3f, page.findViewById<RatingBar>(R.id.myRatingStars).rating)
        assertEquals("修改评分", page.text(R.id.myRatingButton))
        page.findViewById<View>(R.id.myRatingButton).performClick()
        // Before its own read answers, the sheet already shows the page's rating.
        val sheet = ShadowDialog.getLatestDialog()
        // These assertions run without waiting, so the values can only come from what the page
        // passed to the sheet.
        assertEquals(3f, sheet.findViewById<RatingBar>(R.id.ratingBar).rating)
        assertEquals("一般", sheet.text(R.id.tvRatingText))
    }

    @Test
    fun catalogListsVolumesAndChaptersAndOpensTheReader() {
        val page = open()
        waitFor("catalog loaded") { page.text(R.id.allVolumesLabel) == "共 2 卷 · 3 章" }
        page.findViewById<View>(R.id.tableContents).performClick()
        // No assertion here: if the fragment never appears, the cast on the next line fails
        // instead.
        StandIn.idleUntil { page.supportFragmentManager.findFragmentByTag("catalog") != null }
        val sheet = page.supportFragmentManager.findFragmentByTag("catalog") as BottomSheetFragment
        val root = sheet.requireView()
        waitFor("volumes") { StandIn.texts(root).containsAll(listOf("第一卷 星光的访客", "第二卷 月下的契约")) }
        val volumes = root.findViewById<RecyclerView>(R.id.volume)
        // Tapping volume 0 fills the chapter list with that volume's chapters.
        volumes.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("chapters") { StandIn.texts(root).containsAll(listOf("第一章 夜之门", "第二章 会说话的书")) }
        val chapters = root.findViewById<RecyclerView>(R.id.chapterList)
        // Position 1 is the second chapter. Robolectric records the intent the page starts, and
        // that intent should carry chapterId 1002 and articleId 1.
        chapters.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val started = shadowOf(page).nextStartedActivity
        assertEquals(NovelReadActivity::class.java.name, started.component?.className)
        assertEquals(1002, started.getIntExtra("chapterId", -1))
        assertEquals(1, started.getIntExtra("articleId", -1))
    }

    @Test
    fun eggsThrownFromTheSheetReachTheBook() {
        // Book 4 starts with 0 eggs. Reader's stock of 2 is sent in full, so the stock drops to 0
        // and the book's count rises to 2.
        val page = open(4)
        waitFor("egg count") { page.text(R.id.eggNumber) == "0" && page.text(R.id.novelTitle) == "银河便利店" }
        page.findViewById<View>(R.id.eggLayout).performClick()
        StandIn.idleUntil { page.supportFragmentManager.findFragmentByTag("eggGift") != null }
        val sheet = (page.supportFragmentManager.findFragmentByTag("eggGift") as EggGiftBottomSheetFragment).requireView()
        // The sheet's own client (EggGiftApiService.create) talks to the same server.
        waitFor("stock loaded") { sheet.findViewById<TextView>(R.id.eggGiftStock).text.toString() == "鸡蛋库存\n2" }
        sheet.findViewById<EditText>(R.id.eggGiftSendCount).setText("2")
        sheet.findViewById<View>(R.id.eggGiftSend).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("thrown") { sheet.findViewById<TextView>(R.id.eggGiftStock).text.toString() == "鸡蛋库存\n0" }
        waitFor("page count") { page.text(R.id.eggNumber) == "2" }
    }

    @Test
    fun interactionRecordsListTheVoteCastOnThePage() {
        // The vote on book 3 is confirmed first, so the records screen has an entry to show.
        val page = open(3)
        page.findViewById<View>(R.id.btnFooterRecommend).performClick()
        answerVote(R.id.btnVoteConfirm)
        waitFor("voted") { page.text(R.id.footerRecommendLabel) == "今日已推荐" }
        page.findViewById<View>(R.id.interactionLayout).performClick()
        val intent = shadowOf(page).nextStartedActivity
        // InteractionActivity is built from the intent the detail page started, so it gets exactly
        // the extras the page passed.
        val records = Robolectric.buildActivity(InteractionActivity::class.java, intent).setup().get()
        waitFor("record shown") { StandIn.texts(records.window.decorView).containsAll(listOf("阅读者", "投了 1 张推荐票")) }
    }
}
