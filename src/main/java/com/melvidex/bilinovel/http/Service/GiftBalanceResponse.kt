package com.melvidex.bilinovel.http.Service

/** 鲜花服务端返回结构：余额、库存和单价。 */
data class GiftBalanceResponse(
    val egold: Int = 0,
    val score: Int = 0,
    val flowerStock: Int = 0,
    val flowerUnitPrice: Int = 10
)
