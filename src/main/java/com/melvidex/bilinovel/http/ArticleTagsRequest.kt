package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BaseResponse
import f4.N_2

/**
 * Returns the wrapped response as is; nothing here unwraps it or handles errors.
 */
suspend fun articleTags(): N_2<BaseResponse<List<String>>> =
    RetrofitClient.getInstance().getArticleTags()
