/*
 * Tests three reader helpers without an activity: how ContentPaginator splits entities into pages,
 * how ChapterNavigator finds neighbours across volumes, and how BookmarkManager keys bookmarks by
 * the uid in the "user" preferences.
 */
package com.melvidex.bilinovel

import android.content.Context
import com.melvidex.bilinovel.NovelRead.Entity.TextEntity
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterEntity
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterRequestEntity
import com.melvidex.bilinovel.utlis.BookmarkManager
import com.melvidex.bilinovel.utlis.ChapterNavigator
import com.melvidex.bilinovel.utlis.ContentPaginator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Paging of reader content, the chapter order across volumes and bookmarks kept per user. */
@RunWith(RobolectricTestRunner::class)
class ReaderRulesTest {
    companion object {
        /**
         * Reads StandIn.server once before the class's tests, so its first-access setup is done
         * for all of them.
         */
        @JvmStatic @BeforeClass fun server() { StandIn.server }
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun titlesOpenAPageWhileImagesAndCommentPagesStandAlone() {
        val a = TextEntity(chapterName = "A"); val b = TextEntity(chapterName = "B")
        val t1 = TextEntity(text = "一"); val t2 = TextEntity(text = "二"); val t3 = TextEntity(text = "三")
        val image = TextEntity(imageUrl = "x.png", isImage = true, aspectRatio = 0.7)
        val comments = TextEntity(isChapterCommentPage = true)
        // Traced from the input: title a starts a page and takes t1; the image stands alone; t2
        // gets its own page because the comment page after it stands alone; title b starts a new
        // page with t3. That gives five pages. An empty input gives no pages.
        val pages = ContentPaginator(app).paginate(listOf(a, t1, image, t2, comments, b, t3), 20f, 8, 10_000, 1_000)
        assertEquals(listOf(listOf(a, t1), listOf(image), listOf(t2), listOf(comments), listOf(b, t3)), pages)
        assertEquals(emptyList<List<TextEntity>>(), ContentPaginator(app).paginate(emptyList(), 20f, 8))
    }

    @Test
    fun theNextAndPreviousChapterLieBeyondAnEmptyVolume() {
        fun volume(vararg ids: Int) = ChapterEntity(chapterList = ids.map { ChapterRequestEntity(chapterid = it) })
        // The middle volume has no chapters, so the next chapter after 1002 and the one before
        // 1003 must be found past it.
        val navigator = ChapterNavigator(listOf(volume(1001, 1002), volume(), volume(1003)))
        assertEquals(1003, navigator.getNextChapterId(1002))
        assertEquals(1002, navigator.getPreviousChapterId(1003))
    }

    @Test
    fun bookmarksBelongToTheUserLoggedInWhenTheManagerIsMade() {
        val user = app.getSharedPreferences("user", Context.MODE_PRIVATE)
        // commit() writes synchronously, so the uid is in place before the next BookmarkManager
        // reads it.
        user.edit().putInt("uid", 1001).commit()
        // Saved by a manager made while uid is 1001, and read back by one given 1001 explicitly.
        // Managers made after the uid changes to 1002, or is removed, must not see book 1's
        // bookmark.
        BookmarkManager(app).saveBookmark(1, 1002)
        assertEquals(1002, BookmarkManager(app, 1001).getBookmarkChapterId(1))
        user.edit().putInt("uid", 1002).commit()
        assertFalse(BookmarkManager(app).hasBookmark(1))
        user.edit().remove("uid").commit()
        assertFalse(BookmarkManager(app).hasBookmark(1))
    }
}
