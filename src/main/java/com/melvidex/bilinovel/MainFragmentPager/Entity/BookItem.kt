/*
 * Holds one book's metadata, counters and latest-chapter details as a single value, where only
 * title and author must be given and every other field falls back to zero, an empty string or
 * list, or null.
 */
package com.melvidex.bilinovel.MainFragmentPager.Entity

/**
 * Being a data class, equality, hashCode and copy cover every constructor field, but not
 * hasTranslator.
 */
data class BookItem(
    val articleId: Int = 0,
    val imageUrl: String = "",
    val title: String,
    val author: String,
    val translator: String = "",
    val desc: String = "",
    val notice: String = "",
    val rating: Double = 0.0,
    val tags: List<String> = mutableListOf(),
    val allVote: Int = 0,
    val dayVote: Int = 0,
    val monthVote: Int = 0,
    val lastVote: Int = 0,
    val anime: Int = 0,
    val authorId: Int = 0,
    val translatorId: Int = 0,
    val goodNum: Int = 0,
    val allFlower: Int = 0,
    val allVisit: Int = 0,
    val weekVisit: Int = 0,
    val weekVote: Int = 0,
    val hot: Int = 0,
    val illustrator: String = "",
    val rateNum: Int = 0,
    val lastVolume: String = "",
    val lastUpdates: String = "",
    val words: Int = 0,
    val rGroup: Int = 0,
    val fullFlag: Int = 0,
    val allEgg: Int = 0,
    val ratingCounts: List<Int> = emptyList(),
    val proofreaderId: Int = 0,
    val proofreaderName: String? = null,
    val lastChapter: String? = null,
    val lastChapterVolume: String? = null,
    val translatorCredit: String = ""
) {
    /**
     * Computed on each read from translator, so an empty or whitespace-only name such as " " gives
     * false.
     */
    val hasTranslator: Boolean get() = translator.isNotBlank()
}
