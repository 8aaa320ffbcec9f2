/*
 * Holds three integer counts from a gift exchange, each defaulting to zero.
 */
package com.melvidex.bilinovel.http.Service

data class GiftExchangeResponse(
    val flowerStock: Int = 0,
    val egold: Int = 0,
    val score: Int = 0
)
