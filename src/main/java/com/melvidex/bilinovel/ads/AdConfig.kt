/*
 * Central ad configuration: exposes the AdMob app ID, a reward duration in minutes, a test-device
 * list and four ad unit IDs, each chosen between a test and a real value by one compile-time flag.
 */
package com.melvidex.bilinovel.ads

object AdConfig {

    private const val APP_OPEN_TEST = "ca-app-pub-3940256099942544/9257395921"
    private const val BANNER_TEST = "ca-app-pub-3940256099942544/9214589741"
    private const val REWARDED_TEST = "ca-app-pub-3940256099942544/5224354917"
    private const val NATIVE_TEST = "ca-app-pub-3940256099942544/2247696110"

    private const val APP_OPEN_REAL = "ca-app-pub-0000000000000000/APP_OPEN_UNIT_ID"
    private const val BANNER_REAL = "ca-app-pub-0000000000000000/BANNER_UNIT_ID"
    private const val REWARDED_REAL = "ca-app-pub-0000000000000000/REWARDED_UNIT_ID"
    private const val NATIVE_REAL = "ca-app-pub-0000000000000000/NATIVE_UNIT_ID"

    /** AdMob 测试应用 ID */
    const val APP_ID_TEST = "ca-app-pub-3940256099942544~3347511713"

    /** 为 false 时使用真实广告单元 */
    const val USE_TEST_ADS = false

    /** 观看激励视频后获得的时长（分钟） */
    const val rewardAdFreeMinutes = 30L

    /** 测试设备 ID 列表 */
    val testDeviceIds: List<String> = emptyList()

    /**
     * Each unit-ID getter checks USE_TEST_ADS; since that constant is false, all four currently
     * return the real IDs, and flipping it switches every getter at once.
     */
    val appOpenUnitId: String
        get() = if (USE_TEST_ADS) APP_OPEN_TEST else APP_OPEN_REAL

    val bannerUnitId: String
        get() = if (USE_TEST_ADS) BANNER_TEST else BANNER_REAL

    val rewardedUnitId: String
        get() = if (USE_TEST_ADS) REWARDED_TEST else REWARDED_REAL

    val nativeUnitId: String
        get() = if (USE_TEST_ADS) NATIVE_TEST else NATIVE_REAL
}
