package com.melvidex.bilinovel.http.Service

import N3.OkHttpClient

import W1.f_2

import com.melvidex.bilinovel.http.Retrofit.RetrofitClient

import f4.Response

import h4.o_2
import h4.t_2

/**
 * Melvidex 金蛋礼物 API 接口定义（/client/bilinovel/gift/egg/）
 */
interface EggGiftApiService {

    /**
     * 查询金蛋余额。
     */
    @o_2("client/bilinovel/gift/egg/balance")
    suspend fun balance(): Response<BaseResponse<EggGiftBalance>>

    /**
     * 兑换金蛋。
     * @param count 兑换数量
     */
    @o_2("client/bilinovel/gift/egg/exchange")
    suspend fun exchange(
        @t_2("count") count: Int,
    ): Response<BaseResponse<EggGiftBalance>>

    /**
     * 对指定书籍投放金蛋。
     * @param articleId 书籍 ID
     * @param count 金蛋数量
     */
    @o_2("client/bilinovel/gift/egg/send")
    suspend fun send(
        @t_2("articleid") articleId: Int,
        @t_2("count") count: Int,
    ): Response<BaseResponse<EggGiftBalance>>

    /**
     * Each create() call builds a new client and service instance, so callers should keep the
     * result.
     */
    companion object {
        /**
         * 创建 EggGiftApiService 实例：
         *   基于 RetrofitClient 的 OkHttpClient 派生一个新客户端（关闭其中一项开关），
         *   再用 f_2 基于原 Retrofit 实例构建。
         */
        fun create(): EggGiftApiService {
            val retrofit = RetrofitClient.getInstance()
            val callFactory = retrofit.b
            // Throws ClassCastException if the shared Retrofit's call factory is not an
            // OkHttpClient.
            val clientBuilder = (callFactory as OkHttpClient).newBuilder()
            clientBuilder.f = false
            // The derived client is used only here; the shared RetrofitClient instance is left as
            // it was.
            val client = OkHttpClient(clientBuilder)
            val builder = f_2(retrofit)
            builder.b = client
            return builder.b().b(EggGiftApiService::class.java)
        }
    }
}
