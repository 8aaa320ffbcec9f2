package com.melvidex.bilinovel.http.Retrofit

import com.melvidex.bilinovel.utlis.ApiServerClock
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Passes the server's Date header to [ApiServerClock] for successful, non-cached HTTPS
 * API responses whose host and port match those of the request.
 */
class ApiServerTimeInterceptor(
    private val synchronize: (Long) -> Unit = ApiServerClock::synchronize
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        val responseUrl = response.request.url
        val hasCache = response.cacheResponse != null && response.networkResponse == null
        if (response.isSuccessful &&
            !hasCache &&
            responseUrl.isHttps &&
            responseUrl.host == request.url.host &&
            responseUrl.port == request.url.port &&
            responseUrl.encodedPath.startsWith("/phone/api/client/bilinovel/")
        ) {
            val date = response.headers.getDate("Date")
            // An absent, empty or unparseable header leaves the clock untouched. Otherwise the
            // epoch milliseconds are passed on.
            date?.let { synchronize(it.time) }
        }
        return response
    }
}
