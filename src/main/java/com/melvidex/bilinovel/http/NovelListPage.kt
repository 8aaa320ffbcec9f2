/*
 * Fetches one novel list page, reports through hasMoreSet whether another page should follow, and
 * returns the response.
 */
package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BaseResponse
import com.melvidex.bilinovel.http.Service.GetNovelListRequest
import retrofit2.Response

internal suspend fun NetworkRequestUtil.novelListPage(
	request: GetNovelListRequest,
	page: Int,
	limit: Int,
	proofreaderId: Int,
	hasMoreSet: (Boolean) -> Unit
): Response<BaseResponse<List<NovelResponseEntity>>> {
	val response = RetrofitClient.instance.getNovelList(request, page, limit)
	// A positive proofreaderId and a hasMore of true are both needed, and a null body yields
	// false.
	hasMoreSet(proofreaderId > 0 && response.body()?.hasMore == true)
	return response
}
