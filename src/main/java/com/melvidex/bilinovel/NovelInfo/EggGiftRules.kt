/*
 * Pure rules for egg gifts: the cost is count times unit price as a Long, or null when an input is
 * missing or not positive.
 */
package com.melvidex.bilinovel.NovelInfo

internal object EggGiftRules {

    fun cost(count: Int?, unitPrice: Int): Long? =
        if (count != null && count > 0 && unitPrice > 0) count.toLong() * unitPrice else null

    fun canExchange(count: Int?, unitPrice: Int, score: Int): Boolean =
        cost(count, unitPrice)?.let { it <= score && it <= Int.MAX_VALUE } ?: false

    fun canSend(count: Int?, stock: Int): Boolean =
        count != null && count in 1..100 && count <= stock
}
