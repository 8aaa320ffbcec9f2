/*
 * Loads the circle section list through the fragment's apiService, and as a suspend function it
 * must run inside a coroutine.
 */
package com.melvidex.bilinovel.MainFragmentPager

suspend fun QuanziFragment.fetchCircleSections() = apiService.getCircleSections()
