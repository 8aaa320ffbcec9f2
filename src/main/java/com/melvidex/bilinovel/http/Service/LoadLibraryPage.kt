/*
 * Fetches one page of the novel list, passing the request plus its page and limit to the shared
 * Retrofit client and returning the raw Response.
 */
package com.melvidex.bilinovel.http.Service

import com.melvidex.bilinovel.MainFragmentPager.Entity.NovelResponseEntity
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BaseResponse
import com.melvidex.bilinovel.http.Service.GetNovelListRequest
import retrofit2.Response

suspend fun loadLibraryPage(request: GetNovelListRequest): Response<BaseResponse<List<NovelResponseEntity>>> {
    return RetrofitClient.instance.getNovelList(request, request.page, request.limit)
}
