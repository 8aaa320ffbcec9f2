/*
 * Asks the shared Retrofit client for hot search keywords, passing limit unchanged, and returns
 * the raw response.
 */
package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BaseResponse
import retrofit2.Response

suspend fun hotSearchKeywordsRequest(limit: Int): Response<BaseResponse<List<String>>> =
    RetrofitClient.instance.getHotSearchKeywords(limit)
