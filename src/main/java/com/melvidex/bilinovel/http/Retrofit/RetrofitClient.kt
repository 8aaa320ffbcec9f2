/*
 * Holds one lazily built Retrofit instance and the API service proxies made from it; init must run
 * with a Context before any of them is first used, or createRetrofit fails its check. The base URL
 * comes from the bilinovel.baseUrl system property when it is set. Every service shares the same
 * OkHttp client and its interceptor chain.
 */
package com.melvidex.bilinovel.http.Retrofit

import android.content.Context

import okhttp3.logging.HttpLoggingInterceptor

import com.google.gson.Gson
import com.melvidex.bilinovel.http.Service.BookApiService
import com.melvidex.bilinovel.http.Service.UserApiService
import com.melvidex.bilinovel.http.Service.VersionApiService

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import java.util.concurrent.TimeUnit

object RetrofitClient {
    private val BASE_URL = System.getProperty("bilinovel.baseUrl") ?: "https://api.novelreader.example/phone/api/"

    /**
     * Only the application context is kept, so an Activity passed to init is not retained.
     */
    private lateinit var appContext: Context

    private val retrofit: Retrofit by lazy {
        createRetrofit()
    }

    val instance: BookApiService by lazy {
        createBookService()
    }

    val userService: UserApiService by lazy {
        createUserService()
    }

    val versionService: VersionApiService by lazy {
        createVersionService()
    }

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun baseUrl(): String = BASE_URL

    /**
     * getRetrofitInstance and getInstance return the same cached instance.
     */
    fun getRetrofitInstance(): Retrofit = retrofit

    fun getInstance(): Retrofit = retrofit

    /**
     * Unlike the lazy properties, each call builds a new proxy from the shared Retrofit.
     */
    fun <T> getService(serviceClass: Class<T>): T {
        return retrofit.create(serviceClass)
    }

    private fun createBookService(): BookApiService {
        return retrofit.create(BookApiService::class.java)
    }

    private fun createUserService(): UserApiService {
        return retrofit.create(UserApiService::class.java)
    }

    private fun createVersionService(): VersionApiService {
        return retrofit.create(VersionApiService::class.java)
    }

    private fun createRetrofit(): Retrofit {
        check(::appContext.isInitialized) { "RetrofitClient not initialized" }

        val loggingInterceptor = HttpLoggingInterceptor()

        // Application interceptors run in the order added: each sees the request as changed by
        // those before it and the response as returned by those after it, so
        // ApiAvailabilityInterceptor wraps all the others.
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(ApiAvailabilityInterceptor())
            .addInterceptor(loggingInterceptor)
            .addInterceptor(UserAgentInterceptor())
            .addInterceptor(VersionInterceptor(appContext))
            .addInterceptor(VersionCheckInterceptor())
            .addInterceptor(ApiServerTimeInterceptor())
            .addInterceptor(AuthorizationInterceptor(appContext))
            .addInterceptor(AppPackageInterceptor(appContext))
            .addInterceptor(AppUploadSignatureInterceptor())
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
    }

}
