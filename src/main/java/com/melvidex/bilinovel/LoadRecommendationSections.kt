/*
 * Loads the recommendation sections for a book and routes each finished section to the list that
 * shows it. NovelRecommendationLoader calls back once per section with its result, and the when
 * block maps that section to the right handler.
 */
package com.melvidex.bilinovel

import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem
import com.melvidex.bilinovel.NovelInfo.NovelRecommendationLoader

internal suspend fun NovelInfoActivity.loadRecommendationSections(
    bookItem: BookItem,
    loggedIn: Boolean,
    hasTranslator: Boolean
) {
    // The loader is built fresh on each call over the activity's bookReviewApiService.
    val loader = NovelRecommendationLoader(bookReviewApiService)
    // Each section is applied as soon as its result arrives.
    loader.load(bookItem, loggedIn, hasTranslator) { section, result ->
        when (section) {
            NovelRecommendationLoader.Section.ALSO_READING ->
                applyReadingRecommendationSection(result)
            // Author, illustrator, translator and proofreader all share one handler, so only the
            // RecyclerView and adapter passed in differ.
            NovelRecommendationLoader.Section.AUTHOR ->
                applyPeopleRecommendationSection(rvSameAuthor, sameAuthorAdapter, result)
            NovelRecommendationLoader.Section.ILLUSTRATOR ->
                applyPeopleRecommendationSection(rvSameIllustrator, sameIllustratorAdapter, result)
            NovelRecommendationLoader.Section.TRANSLATOR ->
                applyPeopleRecommendationSection(rvSameTranslator, sameTranslatorAdapter, result)
            NovelRecommendationLoader.Section.PROOFREADER ->
                applyPeopleRecommendationSection(rvSameProofreader, sameProofreaderAdapter, result)
        }
    }
}
