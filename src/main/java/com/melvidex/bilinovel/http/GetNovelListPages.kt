/*
 * Fetches novel list pages from the given page onward and merges their books into one list. Each
 * pass copies the base request with the current page number and passes it to makeRequest.
 * novelListPage sets the shared currentPageHasMore flag, which decides whether onSuccess fires and
 * whether the loop asks for the next page.
 */
package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.http.Service.GetNovelListRequest

/**
 * 列表接口多页合并；仅当 proofreaderId > 0 且服务器响应中的 `has_more` 为真时继续请求下一页。
 */
suspend fun NetworkRequestUtil.getNovelListPages(
	tagName: String,
	page: Int,
	limit: Int,
	searchKey: String,
	tagNames: List<String>,
	filterFullFlag: Int?,
	filterAnime: Int?,
	filterRGroup: Int?,
	minRating: Double?,
	maxRating: Double?,
	minWords: Int?,
	maxWords: Int?,
	authorId: Int,
	translatorId: Int,
	translatorName: String,
	illustratorName: String,
	sortBy: String,
	tagMatchMode: String,
	recordKeyword: Boolean?,
	proofreaderId: Int,
	allowEmpty: Boolean,
	onSuccess: (List<BookItem>) -> Unit,
	onError: (Throwable) -> Unit
) {
	// A blank tagName falls back to the first entry of tagNames, or to an empty string when that
	// list is empty.
	val tagName = tagName.ifBlank { tagNames.firstOrNull().orEmpty() }
	val baseRequest = GetNovelListRequest(
		page,
		limit,
		searchKey,
		tagName,
		tagNames,
		filterFullFlag,
		filterAnime,
		filterRGroup,
		minRating,
		maxRating,
		minWords,
		maxWords,
		authorId,
		translatorId,
		translatorName,
		illustratorName,
		sortBy,
		tagMatchMode,
		recordKeyword,
		proofreaderId
	)

	val mergedBooks = mutableListOf<BookItem>()
	var currentPage = page
	var currentPageHasMore = false

	while (true) {
		val pageSpec = baseRequest.copy(page = currentPage)
		// Reset before each request so a failed page cannot carry over the previous page's flag.
		currentPageHasMore = false

		makeRequest(
			pageSpec,
			{
				novelListPage(
					request = pageSpec,
					page = currentPage,
					limit = limit,
					proofreaderId = proofreaderId,
					hasMoreSet = { currentPageHasMore = it }
				)
			},
			{ list ->
				mergedBooks.addAll(list.map { toListBook(it) })
				if (!currentPageHasMore) {
					// An empty merged result counts as an error unless allowEmpty is set.
					if (mergedBooks.isEmpty() && !allowEmpty) {
						onError.invoke(Throwable("No data found"))
					} else {
						onSuccess.invoke(mergedBooks)
					}
				}
			},
			{
				currentPageHasMore = false
				onError.invoke(it)
			}
		)

		if (!currentPageHasMore) break
		currentPage += 1
	}
}
