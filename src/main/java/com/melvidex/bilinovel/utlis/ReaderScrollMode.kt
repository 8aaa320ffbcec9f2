package com.melvidex.bilinovel.utlis

/**
 * Reader page motion mode, stored in preferences as [preferenceValue].
 */
enum class ReaderScrollMode(val preferenceValue: String) {
    VERTICAL("vertical"),
    HORIZONTAL("horizontal"),
    PAGE_CURL("page_curl"),
    NO_ANIMATION("no_animation");

    val usesNoAnimation: Boolean get() = this == NO_ANIMATION
    val usesPageCurl: Boolean get() = this == PAGE_CURL

    /**
     * Whether page motion runs along the X axis — true for [HORIZONTAL], [PAGE_CURL] and
     * [NO_ANIMATION].
     */
    val isHorizontal: Boolean get() = this != VERTICAL

    companion object {
        fun fromPreference(value: String?, legacyHorizontal: Boolean = false): ReaderScrollMode {
            // legacyHorizontal is consulted only when no value is stored. An unknown string gives
            // VERTICAL whatever the flag says.
            if (value == null) return if (legacyHorizontal) HORIZONTAL else VERTICAL
            return entries.firstOrNull { it.preferenceValue == value } ?: VERTICAL
        }
    }
}
