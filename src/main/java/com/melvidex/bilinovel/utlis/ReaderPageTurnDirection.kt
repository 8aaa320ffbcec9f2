package com.melvidex.bilinovel.utlis

enum class ReaderPageTurnDirection(val preferenceValue: String) {
    /** 左侧上一页，右侧下一页，向右滑到上一页。 */
    LEFT_TO_RIGHT("left_to_right"),

    /** 右侧上一页，左侧下一页，向左滑到上一页。 */
    RIGHT_TO_LEFT("right_to_left");

    val leftTapTurnsToPrevious: Boolean
        get() = this == LEFT_TO_RIGHT

    val isRightToLeft: Boolean
        get() = this == RIGHT_TO_LEFT

    /** Whether a horizontal swipe of [deltaX] turns to the next page. */
    fun swipeMovesForward(deltaX: Float): Boolean =
        if (isRightToLeft) deltaX > 0f else deltaX < 0f

    /**
     * A zero delta is neither forward nor previous.
     */
    fun swipeMovesToPrevious(deltaX: Float): Boolean =
        if (isRightToLeft) deltaX < 0f else deltaX > 0f

    /** Mirrors [x] within [width] for right-to-left. */
    fun toCurlCoordinate(x: Float, width: Float): Float =
        if (isRightToLeft) width - x else x

    companion object {
        /**
         * A null or unknown value falls back to LEFT_TO_RIGHT.
         */
        fun fromPreference(value: String?): ReaderPageTurnDirection =
            entries.firstOrNull { it.preferenceValue == value } ?: LEFT_TO_RIGHT
    }
}
