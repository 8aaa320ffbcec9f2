package com.melvidex.bilinovel.http.Retrofit

import android.content.Context
import com.melvidex.bilinovel.BuildConfig
import com.melvidex.bilinovel.utlis.DeviceHeaderUtils
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the client version, distribution and device headers to every API request; the server
 * answers an outdated client with 501.
 */
class VersionInterceptor(private val context: Context) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
            .header("App-Version-Name", DeviceHeaderUtils.appVersionName())
            .header("App-Version-Code", BuildConfig.VERSION_CODE.toString())
            .header("X-App-Distribution", DeviceHeaderUtils.appDistribution())
            .header("X-Device-Model", DeviceHeaderUtils.deviceModel())
            .header("X-OS-Version", DeviceHeaderUtils.osVersion())
            .build()
        return chain.proceed(request)
    }
}
