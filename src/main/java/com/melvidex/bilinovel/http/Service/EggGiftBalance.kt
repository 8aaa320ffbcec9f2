package com.melvidex.bilinovel.http.Service

/**
 * 金蛋礼物接口返回的余额信息（"/client/bilinovel/gift/egg/" 系列 API 响应）。
 *
 * - novelAllEgg: 可选，可能为 null
 */
data class EggGiftBalance(
    val score: Int = 0,
    val eggStock: Int = 0,
    val eggUnitPrice: Int = 0,
    val maxExchange: Int = 0,
    val novelAllEgg: Int? = null,
)
