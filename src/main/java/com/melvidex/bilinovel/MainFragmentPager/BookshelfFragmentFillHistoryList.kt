/*
 * Turns each bookmark into a ReadingHistoryItem by merging three sources: the shelf snapshot, the
 * stored bookmark metadata and the cached catalog. The IO block only reads these sources. The
 * fragment's state (historyList, isHistoryLoading) is changed only after withContext returns. When
 * currentTab is 1, it then refreshes the UI, backfills missing metadata for the same list and
 * version, and finally calls retryIfIdleAndEmpty, in that order.
 */
package com.melvidex.bilinovel.MainFragmentPager

import android.content.Context
import com.melvidex.bilinovel.Bookshelf.Entity.BookshelfItem
import com.melvidex.bilinovel.Bookshelf.Entity.ReadingHistoryItem
import com.melvidex.bilinovel.catalogFragment.Entity.ChapterRequestEntity
import com.melvidex.bilinovel.novelcache.NovelReadCacheStore
import com.melvidex.bilinovel.utlis.BookmarkInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Builds the reading history off the main thread and applies it only if this request is still the latest one.
internal suspend fun BookshelfFragment.fillHistoryList(
    requestVersion: Int,
    appContext: Context,
    bookmarks: List<BookmarkInfo>,
    shelfSnapshot: Map<Int, BookshelfItem>
) {
    val list = withContext(Dispatchers.IO) {
        val novelReadCacheStore = NovelReadCacheStore.getInstance(appContext)
        val historyItems = ArrayList<ReadingHistoryItem>(bookmarks.size)
        for (bookmark in bookmarks) {
            val articleId = bookmark.articleId
            val bookshelfItem = shelfSnapshot[articleId]
            val bookmarkMetadata = bookmarkManager.getBookmarkMetadata(articleId)
            val catalog = novelReadCacheStore.getCatalog(articleId)
            // Used as the last poster fallback: the first catalog volume with a non-blank cover,
            // or an empty string when there is none or no catalog is cached.
            val bookCover = catalog?.chapters?.firstOrNull { !it.cover.isNullOrBlank() }?.cover ?: ""
            // The shelf's chapter name is trusted only when the shelf entry points at the same
            // chapter as the bookmark; otherwise it is empty.
            val chapterNameFromShelf = if (bookshelfItem != null)
                (if (bookshelfItem.chapterid == bookmark.chapterId) bookshelfItem.chaptername else null) ?: ""
            else ""
            // Searches the chapters nested inside every volume's chapterList, in order, for the
            // bookmarked chapterId.
            val chapterNameFromCatalog = catalog?.chapters?.asSequence()?.flatMap { chapterSequence(it) }?.firstOrNull { it.chapterid == bookmark.chapterId }?.chaptername ?: ""
            // Takes the first non-blank name from shelf, bookmark metadata, then catalog; with all
            // blank and articleId 42 the name is "作品 42".
            val historyArticleName = (bookshelfItem?.articlename?.takeIf { it.isNotBlank() } )
                ?: (bookmarkMetadata.articleName.takeIf { it.isNotBlank() })
                ?: (catalog?.articleName?.takeIf { it.isNotBlank() })
                ?: ("作品 " + articleId)
            val historyAuthor = (bookshelfItem?.author?.takeIf { it.isNotBlank() }) ?: bookmarkMetadata.author
            val historyPoster = (bookshelfItem?.poster?.takeIf { it.isNotBlank() })
                ?: (bookmarkMetadata.poster.takeIf { it.isNotBlank() })
                ?: bookCover
            val historyChapterId = bookmark.chapterId
            // A non-blank catalog name wins over the shelf name, so a stale shelf chapter name is
            // used only as a fallback.
            val historyChapterName = if (chapterNameFromCatalog.isNullOrBlank()) chapterNameFromShelf else chapterNameFromCatalog
            val historyPosition = bookmark.position
            val historyTimestamp = bookmark.timestamp
            val historyIntro = (bookshelfItem?.intro?.takeIf { it.isNotBlank() }) ?: bookmarkMetadata.intro
            historyItems.add(
                ReadingHistoryItem(
                    articleId = articleId,
                    articleName = historyArticleName,
                    author = historyAuthor,
                    poster = historyPoster,
                    chapterId = historyChapterId,
                    chapterName = historyChapterName,
                    position = historyPosition,
                    timestamp = historyTimestamp,
                    intro = historyIntro
                )
            )
        }
        historyItems
    }
    // If historyRequestVersion changed while the IO work ran, the result is dropped and
    // isHistoryLoading is left untouched.
    if (requestVersion == historyRequestVersion) {
        historyList.clear()
        historyList.addAll(list)
        isHistoryLoading = false
        // On other tabs only the data is stored; the UI refresh and backfill are skipped.
        if (currentTab == 1) {
            updateHistoryUI()
            backfillMissingHistoryMetadata(list, requestVersion)
            retryIfIdleAndEmpty()
            return
        }
        return
    }
    return
}

private fun chapterSequence(chapterRequestEntity: ChapterRequestEntity): Sequence<ChapterRequestEntity> =
    chapterRequestEntity.chapterList.asSequence()
