/*
 * Comment sort orders, each paired with a lowercase apiValue string.
 */
package com.melvidex.bilinovel.NovelRead

enum class ChapterCommentSort(val apiValue: String) {
    HOT("hot"),
    LATEST("latest"),
}
