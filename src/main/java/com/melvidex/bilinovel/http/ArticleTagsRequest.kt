/*
 * Fetches the article tag list from the shared Retrofit client and returns the raw response.
 */
package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BaseResponse
import retrofit2.Response

suspend fun articleTags(): Response<BaseResponse<List<String>>> =
    RetrofitClient.instance.getArticleTags()
