/*
 * Sets the User-Agent header on every request to DeviceHeaderUtils.userAgent(), replacing any
 * User-Agent already present, then proceeds.
 */
package com.melvidex.bilinovel.http.Retrofit

import okhttp3.Interceptor
import okhttp3.Response

import com.melvidex.bilinovel.utlis.DeviceHeaderUtils

class UserAgentInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
            .newBuilder()
            .header("User-Agent", DeviceHeaderUtils.userAgent())
            .build()
        return chain.proceed(request)
    }
}
