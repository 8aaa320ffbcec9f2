/*
 * Fetches the carousel items by calling getCarousel on the shared Retrofit client and returns the
 * raw response.
 */
package com.melvidex.bilinovel.http

import com.melvidex.bilinovel.MainFragmentPager.Entity.CarouselItem
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BaseResponse
import retrofit2.Response

suspend fun loadCarousel(): Response<BaseResponse<List<CarouselItem>>> {
    return RetrofitClient.instance.getCarousel()
}
