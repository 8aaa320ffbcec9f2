/*
 * Decides whether ads show by reading VIP flags and an ad-free deadline from private
 * SharedPreferences. The deadline is compared against an in-memory server-clock estimate set by
 * syncAdFreeUntil, falling back to device wall time before any timed sync.
 */
package com.melvidex.bilinovel.ads

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock

/**
 * 广告开关入口。
 */
object AdsGate {

    private const val PREFS = "ads_gate"
    private const val KEY_IS_VIP = "is_vip"
    private const val KEY_VIP_LEVEL = "vip_level"
    private const val KEY_AD_FREE_UNTIL = "ad_free_until"

    /**
     * Volatile so readers on any thread see the latest clock written by syncAdFreeUntil.
     */
    @Volatile
    private var serverClock: AdFreeTime? = null

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 是否展示广告：非 VIP 且不在免广告期内。 */
    fun adsEnabled(context: Context): Boolean =
        !isVip(context) && !isAdFreeActive(context)

    /**
     * 阅读界面的广告开关，与 [adsEnabled] 相同。
     */
    fun readerAdsEnabled(context: Context): Boolean = adsEnabled(context)

    fun isVip(context: Context): Boolean {
        val p = prefs(context)
        // Either a flag of 1 or any positive level counts as VIP.
        return p.getInt(KEY_IS_VIP, 0) == 1 || p.getInt(KEY_VIP_LEVEL, 0) > 0
    }

    fun isAdFreeActive(context: Context): Boolean =
        remainingAdFreeMs(context) > 0L

    fun remainingAdFreeMs(context: Context): Long {
        val until = adFreeUntil(context)
        val clock = serverClock
        val now = clock?.now(SystemClock.elapsedRealtime()) ?: System.currentTimeMillis()
        return AdFreeTime.remaining(until, now)
    }

    fun adFreeUntil(context: Context): Long =
        prefs(context).getLong(KEY_AD_FREE_UNTIL, 0L)

    /**
     * 写入 VIP 状态，空值按 0 保存。
     */
    fun updateVip(context: Context, isVip: Short?, vipLevel: Short?) {
        prefs(context).edit()
            .putInt(KEY_IS_VIP, isVip?.toInt() ?: 0)
            .putInt(KEY_VIP_LEVEL, vipLevel?.toInt() ?: 0)
            .apply()
    }

    @Synchronized
    fun syncAdFreeUntil(context: Context, serverUntilMs: Long, serverTimeMs: Long? = null) {
        // A sync carrying an older server time than the last one is dropped entirely, so late
        // responses cannot roll the clock or deadline back; a null time skips this check and only
        // writes the deadline.
        if (serverTimeMs != null && serverTimeMs < (serverClock?.serverTimeMs ?: 0L)) return
        if (serverTimeMs != null) {
            serverClock = AdFreeTime(
                serverTimeMs = serverTimeMs,
                elapsedAtSyncMs = SystemClock.elapsedRealtime()
            )
        }
        prefs(context).edit()
            .putLong(KEY_AD_FREE_UNTIL, serverUntilMs.coerceAtLeast(0L))
            .apply()
    }

    /**
     * Removes only VIP data; the ad-free deadline stays until the next sync.
     */
    fun clearUserEntitlements(context: Context) {
        prefs(context).edit()
            .remove(KEY_IS_VIP)
            .remove(KEY_VIP_LEVEL)
            .apply()
    }
}
