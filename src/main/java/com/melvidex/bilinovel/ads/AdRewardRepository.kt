/*
 * Wraps the reward endpoints: creating a reward session, fetching the entitlement and mirroring it
 * into AdsGate, and polling until a new reward appears.
 */
package com.melvidex.bilinovel.ads

import android.content.Context
import com.melvidex.bilinovel.http.Retrofit.RetrofitClient
import com.melvidex.bilinovel.http.Service.AdEntitlementData
import com.melvidex.bilinovel.http.Service.AppSecurityApiService
import com.melvidex.bilinovel.http.Service.RewardSessionData
import kotlinx.coroutines.delay
import java.io.IOException
import java.util.concurrent.CancellationException

internal object AdRewardRepository {

    private val service: AppSecurityApiService by lazy {
        RetrofitClient.getService(AppSecurityApiService::class.java)
    }

    suspend fun awaitVerifiedEntitlement(
        context: Context,
        attempts: Int = 15,
        delayMs: Long = 1_000L,
        previousAdFreeUntil: Long = 0L
    ): AdEntitlementData? {
        // Runs at least once even when attempts is zero or negative; with the defaults it makes 15
        // polls with 14 one-second waits, skipping the delay after the last one.
        repeat(attempts.coerceAtLeast(1)) { attempt ->
            val entitlement = refreshCachedEntitlement(context)
            // Counts only a deadline beyond both server time and the previous deadline, so an
            // unchanged old grant is not taken as new.
            if (entitlement?.active == true &&
                AdFreeTime.isNewReward(
                    untilMs = entitlement.adFreeUntil,
                    serverTimeMs = entitlement.serverTime,
                    previousUntilMs = previousAdFreeUntil
                )
            ) {
                return entitlement
            }
            if (attempt + 1 < attempts) {
                delay(delayMs)
            }
        }
        return null
    }

    suspend fun createRewardSession(): RewardSessionData {
        val response = service.createRewardSession()
        // Failures throw IOException with a user-facing message rather than returning null.
        if (!response.isSuccessful) {
            throw IOException("奖励服务暂时不可用（HTTP ${response.code()}）")
        }
        val body = response.body()
        if (body == null || body.code != 200) {
            throw IOException(body?.message ?: "奖励服务返回异常，请稍后重试")
        }
        return body.data ?: throw IOException("奖励会话为空，请稍后重试")
    }

    /**
     * Any failure, including a non-200 code or exception, returns null and leaves the stored
     * deadline untouched; an inactive entitlement stores 0.
     */
    suspend fun refreshCachedEntitlement(context: Context): AdEntitlementData? {
        return try {
            val response = service.getRewardEntitlement()
            val body = response.body()
            if (!response.isSuccessful || body == null || body.code != 200) {
                return null
            }

            val entitlement = body.data ?: return null
            AdsGate.syncAdFreeUntil(
                context,
                if (entitlement.active) entitlement.adFreeUntil else 0L,
                entitlement.serverTime
            )
            entitlement
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
    }
}
