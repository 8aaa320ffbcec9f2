/*
 * Holds the flower stock and novel flower total, both defaulting to zero.
 */
package com.melvidex.bilinovel.http.Service

data class GiftSendResponse(
    val flowerStock: Int = 0,
    val novelAllFlower: Int = 0
)
