package com.melvidex.bilinovel.http.Service

import retrofit2.Response
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 鲜花系统 API 服务。
 */
interface GiftApiService {

    /** 赠送鲜花 */
    @POST("client/bilinovel/gift/send")
    suspend fun sendFlower(
        @Query("articleid") articleid: Int,
        @Query("count") count: Int
    ): Response<BaseResponse<GiftSendResponse>>

    /** 兑换鲜花 */
    @POST("client/bilinovel/gift/exchange")
    suspend fun exchangeFlower(
        @Query("currency") currency: String,
        @Query("count") count: Int
    ): Response<BaseResponse<GiftExchangeResponse>>

    /** 查询小说鲜花统计 */
    @POST("client/bilinovel/gift/novel_stat")
    suspend fun getNovelFlowerStat(
        @Query("articleid") articleid: Int
    ): Response<BaseResponse<NovelFlowerStatResponse>>

    /** 查询余额 */
    @POST("client/bilinovel/gift/balance")
    suspend fun getBalance(): Response<BaseResponse<GiftBalanceResponse>>
}
