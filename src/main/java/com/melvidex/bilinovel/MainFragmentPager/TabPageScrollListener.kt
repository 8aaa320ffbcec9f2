/*
 * Starts loading the next page of posts when a tab page's list is scrolled near its end. It reads
 * which tab the page holder is bound to and looks up that tab's paging state through the fragment.
 * It skips the load while that state is loading or already on its last page.
 */
package com.melvidex.bilinovel.MainFragmentPager

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class TabPageScrollListener(
    private val holder: QuanziFragment.QuanziTabPagerAdapter.TabPageViewHolder,
    private val fragment: QuanziFragment
) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val tabIndex = holder.boundTabIndex
        // An unbound holder has no tab, so there is nothing to load.
        if (tabIndex == RecyclerView.NO_POSITION) return
        val state = fragment.stateForTabIndex(tabIndex) ?: return
        if (state.isLoading || state.currentPage >= state.totalPages) return
        // Only LinearLayoutManager and its subclasses, such as GridLayoutManager, are handled, and
        // any other manager is ignored.
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        // Load the next page once the user is within three items of the end
        if (lastVisibleItemPosition >= layoutManager.itemCount - 3) {
            // The page number goes up before the load is requested, so the state already holds the
            // next page when loadPostsForTab runs.
            state.currentPage += 1
            fragment.loadPostsForTab(tabIndex, false)
        }
    }
}
