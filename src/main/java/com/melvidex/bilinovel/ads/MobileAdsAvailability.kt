/*
 * Holds a one-way flag that onInitialized sets and isInitialized reports.
 */
package com.melvidex.bilinovel.ads

object MobileAdsAvailability {
    private var initialized: Boolean = false

    fun isInitialized(): Boolean = this.initialized

    fun onInitialized() {
        initialized = true
    }
}
