/*
 * Delivers a loaded list of books to either the ranking fragment or the tag-filter activity,
 * together with the page, flag and count captured at construction. The constructor used sets the
 * mode: the RankingFragment form sets 0, and the TagFilterActivity form sets 1.
 */
package com.melvidex.bilinovel;

import java.util.List;

import functions.OneArgCallback;

public final class RankingTagListCallback implements OneArgCallback {
    public final int mode;
    /**
     * Typed as Object so that both owners fit. invoke casts it back to the type its mode implies,
     * and the cast always matches because each constructor sets the mode and the owner together.
     */
    public final Object owner;
    public final boolean flag;
    public final int page;
    public final int count;

    public RankingTagListCallback(int page, TagFilterActivity tagFilterActivity, boolean flag, int count) {
        this.mode = 1;
        this.page = page;
        this.owner = tagFilterActivity;
        this.flag = flag;
        this.count = count;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0:
                return RankingFragment.onRankingLoaded((RankingFragment)this.owner, this.page, this.flag, this.count, (List) obj);
            default:
                return TagFilterActivity.onFilteredBooksLoaded(this.page, (TagFilterActivity)this.owner, this.flag, this.count, (List)obj);
        }
    }

    public RankingTagListCallback(RankingFragment rankingFragment, int page, boolean flag, int count) {
        this.mode = 0;
        this.owner = rankingFragment;
        this.page = page;
        this.flag = flag;
        this.count = count;
    }
}
