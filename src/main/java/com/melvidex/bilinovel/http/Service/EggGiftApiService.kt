package com.melvidex.bilinovel.http.Service

import okhttp3.OkHttpClient

import com.melvidex.bilinovel.http.Retrofit.RetrofitClient

import retrofit2.Response

import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Melvidex 金蛋礼物 API 接口定义（/client/bilinovel/gift/egg/）
 */
interface EggGiftApiService {

    /**
     * 查询金蛋余额。
     */
    @POST("client/bilinovel/gift/egg/balance")
    suspend fun balance(): Response<BaseResponse<EggGiftBalance>>

    /**
     * 兑换金蛋。
     * @param count 兑换数量
     */
    @POST("client/bilinovel/gift/egg/exchange")
    suspend fun exchange(
        @Query("count") count: Int,
    ): Response<BaseResponse<EggGiftBalance>>

    /**
     * 对指定书籍投放金蛋。
     * @param articleId 书籍 ID
     * @param count 金蛋数量
     */
    @POST("client/bilinovel/gift/egg/send")
    suspend fun send(
        @Query("articleid") articleId: Int,
        @Query("count") count: Int,
    ): Response<BaseResponse<EggGiftBalance>>

    /**
     * Each create() call builds a new client and service instance, so callers should keep the
     * result.
     */
    companion object {
        /**
         * 创建 EggGiftApiService 实例：
         *   基于 RetrofitClient 的 OkHttpClient 派生一个新客户端（关闭其中一项开关），
         *   再用 Retrofit.Builder 基于原 Retrofit 实例构建。
         */
        fun create(): EggGiftApiService {
            val retrofit = RetrofitClient.getRetrofitInstance()
            val callFactory = retrofit.callFactory()
            // Throws ClassCastException if the shared Retrofit's call factory is not an
            // OkHttpClient.
            val clientBuilder = (callFactory as OkHttpClient).newBuilder()
            clientBuilder.retryOnConnectionFailure(false)
            // The derived client is used only here; the shared RetrofitClient instance is left as
            // it was.
            val client = clientBuilder.build()
            val builder = retrofit.newBuilder()
            builder.client(client)
            return builder.build().create(EggGiftApiService::class.java)
        }
    }
}
