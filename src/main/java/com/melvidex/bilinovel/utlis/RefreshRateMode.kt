package com.melvidex.bilinovel.utlis

/**
 * Refresh-rate choice, stored in preferences as [value]. An unknown or missing value reads as
 * [HIGH], the default.
 */
enum class RefreshRateMode(val value: String) {
    SYSTEM("system"),
    HIGH("high");

    companion object {
        fun fromValue(value: String?): RefreshRateMode = entries.firstOrNull { it.value == value } ?: HIGH
    }
}
