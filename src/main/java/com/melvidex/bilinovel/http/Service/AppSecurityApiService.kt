/*
 * Declares two parameterless suspend POST calls for reward ads: one creates a reward session and
 * the other fetches the ad entitlement.
 */
package com.melvidex.bilinovel.http.Service

import retrofit2.Response

import retrofit2.http.POST

/**
 * 功能：广告激励与应用安全接口。
 */
interface AppSecurityApiService {
    @POST("client/bilinovel/ads/reward/session")
    suspend fun createRewardSession(): Response<BaseResponse<RewardSessionData>>

    @POST("client/bilinovel/ads/reward/entitlement")
    suspend fun getRewardEntitlement(): Response<BaseResponse<AdEntitlementData>>
}
