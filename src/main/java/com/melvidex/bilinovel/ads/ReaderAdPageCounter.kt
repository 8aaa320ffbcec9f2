/*
 * Counts forward moves onto content pages until it hits a target drawn from the inclusive min..max
 * range. Once the target is hit, recordPage keeps returning true until reset zeroes the count and
 * draws a new target.
 */
package com.melvidex.bilinovel.ads

import kotlin.random.Random

internal class ReaderAdPageCounter(
    private val minContentPages: Int,
    private val maxContentPages: Int,
    private val targetProvider: (IntRange) -> Int = { range -> Random.nextInt(range.first, range.last + 1) },
) {
    private var countedContentPages: Int = 0
    // This initializer runs before the init block, so the first target is drawn before the min/max
    // checks.
    private var targetContentPages: Int = nextTarget()

    init {
        require(minContentPages > 0)
        require(maxContentPages >= minContentPages)
    }

    fun recordPage(isForward: Boolean, isContentPage: Boolean): Boolean {
        if (!isForward || !isContentPage) return false
        // Capping the count at the target keeps the result true on later pages until reset.
        if (countedContentPages < targetContentPages) {
            countedContentPages += 1
        }
        return countedContentPages >= targetContentPages
    }

    fun reset() {
        countedContentPages = 0
        targetContentPages = nextTarget()
    }

    private fun nextTarget(): Int {
        val range = minContentPages..maxContentPages
        return targetProvider(range).also { target ->
            require(target in range) {
                "targetProvider returned $target outside $range"
            }
        }
    }

    internal fun countedPagesForTest(): Int = countedContentPages

    internal fun targetPagesForTest(): Int = targetContentPages
}
