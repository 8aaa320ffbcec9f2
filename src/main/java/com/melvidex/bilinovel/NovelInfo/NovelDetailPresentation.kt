/*
 * Formatting helpers for the novel detail screen. They cover sizes scaled by screen width,
 * whitespace-collapsed text, rating and latest-chapter labels, volume order, and notice text.
 * Apart from a precompiled whitespace regex, they keep no state.
 */
package com.melvidex.bilinovel.NovelInfo

import com.melvidex.bilinovel.catalogFragment.Entity.ChapterEntity

import java.util.Locale

object NovelDetailPresentation {

    const val PREVIEW_VOLUME_COUNT = 6

    private val inlineWhitespace = Regex("[ \\t\\r\\n\\f]+")

    fun referenceRemDp(screenWidthDp: Int): Float = when {
        screenWidthDp <= 320 -> 16f
        // For example, 375dp gives 16 and 413dp gives about 17.95.
        screenWidthDp < 414 -> 16f + (screenWidthDp - 375) * 2f / 39f
        // 414dp gives 18, and 500dp gives about 18.59.
        screenWidthDp < 600 -> 18f + (screenWidthDp - 414) * 4f / 586f
        else -> 20f + (screenWidthDp - 600) * 4f / 400f
    }

    fun volumeCoverHeightDp(screenWidthDp: Int): Float {
        val coverWidthDp = when {
            screenWidthDp <= 360 -> 9.125f
            screenWidthDp <= 390 -> 9.25f
            screenWidthDp <= 414 -> 9.125f
            screenWidthDp <= 430 -> 9.525f
            else -> 5.75f
        }
        // For example, 375dp uses a rem of 16 × 9.25 = 148dp.
        return referenceRemDp(screenWidthDp) * coverWidthDp
    }

    /**
     * Each run of spaces, tabs or line breaks becomes one space, and then outer spaces are
     * trimmed, so " a\n\tb " gives "a b".
     */
    fun inlineText(value: String): String = inlineWhitespace
        .replace(value, " ")
        .trim { it == ' ' }

    /**
     * Ratings of 10 or more show as 10; others get one decimal with a dot separator, so 7.44
     * becomes 7.4.
     */
    fun ratingText(rating: Double): String =
        if (rating >= 10.0) "10" else "%.1f".format(Locale.US, rating)

    fun latestChapterLabel(chapter: String?, chapterVolume: String?): String {
        // An empty title returns an empty label, even when a volume is given.
        val title = inlineText(chapter.orEmpty()).ifEmpty { return "" }
        val volume = inlineText(chapterVolume.orEmpty())
        return if (volume.isEmpty()) title else "$volume $title"
    }

    /**
     * Returns a reversed copy, leaving the input list unchanged.
     */
    fun newestVolumesFirst(volumes: List<ChapterEntity>): List<ChapterEntity> = volumes.reversed()

    /**
     * Blank notices become null.
     */
    fun noticeText(notice: String): String? =
        notice.trim().ifEmpty { null }
}
