/*
 * Loads the related-novel sections for one book and reports each section separately through a
 * callback. load starts one coroutine per applicable section inside a coroutineScope, so it
 * returns only after every launched section has reported. deliver runs each fetch, rejects failed
 * HTTP or non-200 bodies, filters and trims the list, and turns any error except cancellation into
 * Result.failure for that section alone. The proofreader section is built by paging in
 * loadProofreaderWorks and wrapped in a successful response, so it goes through the same deliver
 * path as the others.
 */
package com.melvidex.bilinovel.NovelInfo

import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity
import com.melvidex.bilinovel.http.Service.BaseResponse
import com.melvidex.bilinovel.http.Service.BookApiService
import com.melvidex.bilinovel.http.Service.GetNovelListRequest
import com.melvidex.bilinovel.http.Service.GetNovelRequest
import com.melvidex.bilinovel.http.Service.WeekHotRequest
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import retrofit2.Response

class NovelRecommendationLoader(
    private val api: BookApiService,
) {
    enum class Section {
        AUTHOR,
        ILLUSTRATOR,
        TRANSLATOR,
        PROOFREADER,
        ALSO_READING,
    }

    suspend fun load(
        book: BookItem,
        loggedIn: Boolean,
        hasTranslator: Boolean,
        onResult: (Section, Result<List<NovelResponseEntity>>) -> Unit,
    ) {
        coroutineScope {
            // This section is launched before the login check, so logged-out users still get it,
            // filled from the week-hot list (arguments 1 and 13) instead of the also-reading call.
            launch {
                deliver(
                    item = book,
                    articleId = book.articleId,
                    onSectionResult = onResult,
                    section = Section.ALSO_READING,
                ) {
                    if (loggedIn) {
                        api.getAlsoReadingNovels(GetNovelRequest(book.articleId))
                    } else {
                        api.getWeekHot(WeekHotRequest(1, 13))
                    }
                }
            }

            // Returning here only stops further launches; coroutineScope still waits for the
            // also-reading child already started.
            if (!loggedIn) return@coroutineScope
            launch {
                deliver(
                    item = book,
                    articleId = book.articleId,
                    onSectionResult = onResult,
                    section = Section.AUTHOR,
                ) {
                    api.getSameAuthorNovels(GetNovelRequest(book.articleId))
                }
            }
            // Blank illustrators are skipped; the trimmed name is both the query and the value
            // deliver later matches candidates against.
            if (book.illustrator.isNotBlank()) {
                launch {
                    deliver(
                        item = book,
                        articleId = book.articleId,
                        onSectionResult = onResult,
                        section = Section.ILLUSTRATOR,
                    ) {
                        api.getNovelList(
                            GetNovelListRequest(
                                page = 1,
                                limit = 13,
                                searchKey = "",
                                illustrator = book.illustrator.trim(),
                            ),
                            1,
                            13,
                        )
                    }
                }
            }
            if (hasTranslator) {
                launch {
                    deliver(
                        item = book,
                        articleId = book.articleId,
                        onSectionResult = onResult,
                        section = Section.TRANSLATOR,
                    ) {
                        api.getSameTranslatorNovels(GetNovelRequest(book.articleId))
                    }
                }
            }
            // Only positive proofreader ids trigger the paged lookup.
            if (book.proofreaderId > 0) {
                launch {
                    deliver(
                        item = book,
                        articleId = book.articleId,
                        onSectionResult = onResult,
                        section = Section.PROOFREADER,
                    ) {
                        // An IOException thrown inside loadProofreaderWorks escapes this lambda
                        // and is caught by deliver, so it fails only the proofreader section.
                        Response.success(BaseResponse(
                            code = 200,
                            message = "OK",
                            data = loadProofreaderWorks(book),
                        ))
                    }
                }
            }
        }
    }

    /**
     * The linked map drops repeated articleIds and keeps first-seen order across pages, so earlier
     * pages win.
     */
    private suspend fun loadProofreaderWorks(item: BookItem): List<NovelResponseEntity> {
        val books = linkedMapOf<Int, NovelResponseEntity>()
        var page = 1
        while (true) {
            val response = api.getNovelList(
                request = GetNovelListRequest(
                    page = page,
                    limit = 13,
                    searchKey = "",
                    proofreaderId = item.proofreaderId,
                ),
                pageNum = page,
                pageSize = 13,
            )
            val body = response.body()
            // Each page must pass the same status and body-code check as deliver; one bad page
            // aborts the whole collection.
            if (!response.raw().isSuccessful || body == null || body.code != 200) {
                throw IOException(body?.message?.takeIf(String::isNotBlank) ?: "校对作品加载失败")
            }

            body.data.orEmpty().filter { candidate ->
                candidate.articleId > 0 &&
                    candidate.articleId != item.articleId &&
                    candidate.proofreaderId == item.proofreaderId
            }.forEach { candidate ->
                books.putIfAbsent(candidate.articleId, candidate)
            }
            // A null hasMore counts as no more pages. Example: page 1 yields 8 matches with
            // hasMore true, page 2 adds 5 new ones, 13 ≥ 11 stops the loop, and take(11) keeps the
            // first 11.
            if (body.hasMore != true || books.size >= 11) break
            page += 1
        }
        return books.values.take(11)
    }

    private suspend fun deliver(
        item: BookItem,
        articleId: Int,
        onSectionResult: (Section, Result<List<NovelResponseEntity>>) -> Unit,
        section: Section,
        fetch: suspend () -> Response<BaseResponse<List<NovelResponseEntity>>>,
    ) {
        // A failure from the request, the status check or the filtering all become the section's
        // Result.
        val result = try {
            val response = fetch()
            val body = response.body()
            if (!response.raw().isSuccessful || body == null || body.code != 200) {
                throw IOException(body?.message?.takeIf(String::isNotBlank) ?: "推荐加载失败")
            }
            // Candidates must have a positive id and differ from the current book; illustrator and
            // proofreader sections also re-check the matching field, and duplicates keep their
            // first occurrence.
            val books = body.data.orEmpty()
                .filter { candidate ->
                    candidate.articleId > 0 &&
                        candidate.articleId != articleId &&
                        (section != Section.ILLUSTRATOR || candidate.illustrator.trim() == item.illustrator.trim()) &&
                        (section != Section.PROOFREADER || candidate.proofreaderId == item.proofreaderId)
                }
                .distinctBy(NovelResponseEntity::articleId)
            // Also-reading returns up to 12 books; other sections return the current book plus up
            // to 11 others, also at most 12.
            val finalBooks = if (section == Section.ALSO_READING) {
                books.take(12)
            } else {
                if (books.isEmpty()) {
                    emptyList()
                } else {
                    // The current book heads every non-empty related section.
                    listOf(
                        NovelResponseEntity(
                            articleId = articleId,
                            articleName = item.title,
                            cover = item.imageUrl,
                            rateNum = item.rateNum,
                            rateSum = (item.rating * item.rateNum).roundToInt(),
                        ),
                    ) + books.take(11)
                }
            }
            Result.success(finalBooks)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
        // Each section calls back once, in the order its fetch finishes rather than the order it
        // was launched.
        onSectionResult(section, result)
    }
}
