/*
 * Requests one page of circle posts for a tab using its category, its section id and the
 * fragment's pageSize. A blank or whitespace-only keyword is sent as null.
 */
package com.melvidex.bilinovel.MainFragmentPager

suspend fun QuanziFragment.fetchCircleFeed(
    tab: QuanziFragment.CircleTab,
    requestPage: Int,
    requestKeyword: String
) = apiService.getCircleList(
    tab.category,
    tab.sectionId,
    requestPage,
    pageSize,
    requestKeyword.takeIf { !it.isBlank() }
)
