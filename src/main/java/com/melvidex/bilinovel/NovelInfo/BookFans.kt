/*
 * Fetches one page of a book's fans and returns its payload, or throws an IllegalStateException
 * carrying the server's message or a fixed fallback text.
 */
package com.melvidex.bilinovel.NovelInfo

import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.BookApiService
import com.melvidex.bilinovel.http.Service.GetNovelRequest

suspend fun loadBookFans(articleId: Int, page: Int, size: Int): BookFansPage {
    val response =
        RetrofitClient.getInstance().create(BookApiService::class.java)
            .getBookFans(GetNovelRequest(articleId), page, size)
    val body = response.body()
    // The data is returned only when the HTTP call succeeded, the body's code is 200 and data is
    // non-null.
    if (response.isSuccessful && body?.code == 200 && body.data != null) return body.data
    error(body?.message ?: "粉丝列表加载失败")
}
