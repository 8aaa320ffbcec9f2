/*
 * Decides whether a user may still edit a chapter comment: it must be theirs, have ischeck 1, and
 * be under a day old by server time. The post time comes from postTime or, failing that, from
 * addtime.
 */
package com.melvidex.bilinovel.NovelRead

import com.melvidex.bilinovel.utlis.ApiServerClock

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

object ChapterCommentEditPolicy {
    fun canEdit(
        uid: Long?,
        comment: ChapterCommentItem,
        now: Long = ApiServerClock.nowSeconds()
    ): Boolean {
        val publishedAt = publishedAt(comment)
        // A zero time or one later than now denies editing; 86,400 seconds is one day.
        return uid != null &&
            uid > 0L &&
            uid == comment.userid &&
            comment.ischeck == 1 &&
            publishedAt > 0L &&
            publishedAt <= now &&
            now - publishedAt < 86_400L
    }

    fun publishedAt(comment: ChapterCommentItem): Long {
        if (comment.postTime > 0L) return comment.postTime
        val raw = comment.addtime.trim()
        // 数字时间戳：超过 10^12 视为毫秒
        raw.toLongOrNull()?.let { return if (it > 1_000_000_000_000L) it / 1000 else it }
        // Text not matching the pattern yields 0, which canEdit rejects.
        return runCatching {
            LocalDateTime
                .parse(raw, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
                .toEpochSecond(ZoneOffset.ofHours(8))
        }.getOrDefault(0L)
    }
}
