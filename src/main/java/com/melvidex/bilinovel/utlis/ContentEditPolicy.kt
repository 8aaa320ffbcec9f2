/*
 * Decides whether a user may edit a post and marks edited timestamps, with times in server
 * seconds.
 */
package com.melvidex.bilinovel.utlis

object ContentEditPolicy {
    const val WINDOW_SECONDS = 86_400L

    /**
     * Needs the author, display 0, unlocked, and under a day old: postTime 1000 passes at now
     * 87399 and fails at 87400.
     */
    fun canEdit(uid: Long?, authorId: Long?, postTime: Int, display: Int = 0, locked: Boolean = false, now: Long = ApiServerClock.nowSeconds()): Boolean = uid != null && uid > 0 && uid == authorId && display == 0 && !locked && postTime > 0 && now >= postTime && now - postTime < WINDOW_SECONDS

    fun timeLabel(timeText: String, postTime: Int, editTime: Long?): String = if (postTime > 0 && (editTime ?: 0L) > postTime) "$timeText（已编辑）" else timeText
}
