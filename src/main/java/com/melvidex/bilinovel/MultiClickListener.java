/*
 * Click dispatcher used across many screens. Owner and item are untyped and are cast per mode to
 * the pair a static handler needs, with the clicked view passed last. A mode that does not match
 * the captured pair fails with ClassCastException at click time, not when the listener is built.
 */
package com.melvidex.bilinovel;

import android.view.View;

import com.melvidex.bilinovel.MainFragmentPager.Entity.BookItem;
import com.melvidex.bilinovel.http.NetworkRequestUtil;

public final class MultiClickListener implements View.OnClickListener {
    public final int mode;
    public final Object owner;
    public final Object item;

    public MultiClickListener(Object object, int n, Object object2) {
        this.mode = n;
        this.owner = object;
        this.item = object2;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                // Owner is a view holder here, not an activity.
                AuthorNovelAdapter.openNovelInfo((AuthorNovelAdapter.AuthorNovelViewHolder)this.owner, (BookItem)this.item, view);
                return;
            }
            case 1: {
                RankingFragment.onSidebarTabClicked((RankingFragment)this.owner, (RankingFragment.RankingOption)this.item, view);
                return;
            }
            case 2: {
                LoginActivity.onLoginClicked((LoginActivity)this.owner, (NetworkRequestUtil)this.item, view);
                return;
            }
            case 3: {
                MainActivity.openStartupActionUrl((MainActivity)this.owner, (String)this.item, view);
                return;
            }
            case 4: {
                // Owner holds the Throwable and item holds the activity, the reverse of the other
                // activity modes.
                NovelInfoActivity.onVolumeCoversErrorClick((Throwable)this.owner, (NovelInfoActivity)this.item, view);
                return;
            }
            case 5: {
                NovelInfoActivity.onDetailTagClick((NovelInfoActivity)this.owner, (String)this.item, view);
                return;
            }
            case 6: {
                NovelReadActivity.forwardBackgroundSelectorClick((NovelReadActivity)this.owner, (base.ZoneActionListener)this.item, view);
                return;
            }
        }
        // Modes outside 0 to 6 open a search keyword.
        SearchActivity.onSearchKeywordClick((SearchActivity)this.owner, (String)this.item, view);
    }
}
