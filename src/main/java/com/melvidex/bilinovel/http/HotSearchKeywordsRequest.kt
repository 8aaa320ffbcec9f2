package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BaseResponse
import f4.N_2

/**
 * limit is forwarded unchecked, and the response comes back still wrapped.
 */
suspend fun hotSearchKeywordsRequest(limit: Int): N_2<BaseResponse<List<String>>> =
    RetrofitClient.getInstance().getHotSearchKeywords(limit)
