/*
 * Holds five flower counters for a novel, each defaulting to zero.
 */
package com.melvidex.bilinovel.http.Service

data class NovelFlowerStatResponse(
    val dayflower: Int = 0,
    val weekflower: Int = 0,
    val monthflower: Int = 0,
    val allflower: Int = 0,
    val lastflower: Int = 0
)
