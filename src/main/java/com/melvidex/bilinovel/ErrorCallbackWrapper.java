/*
 * Error callback for two screens. The constructor used fixes the variant, 0 for RankingFragment
 * and 1 for TagFilterActivity, and invoke passes the stored index and flag with the received
 * Throwable to that screen's handler.
 */
package com.melvidex.bilinovel;

public final class ErrorCallbackWrapper implements functions.OneArgCallback {
    public final int variant;
    public final int index;
    public final Object owner;
    public final boolean flag;

    public ErrorCallbackWrapper(RankingFragment rankingFragment, int index, boolean flag) {
        this.variant = 0;
        this.owner = rankingFragment;
        this.index = index;
        this.flag = flag;
    }

    @Override
    public final Object invoke(Object value) {
        // RankingFragment's handler takes the owner first, and TagFilterActivity's takes the index
        // first. The value must be a Throwable on both paths.
        switch (this.variant) {
            case 0:
                return RankingFragment.onRankingLoadFailed((RankingFragment) this.owner, this.index, this.flag, (Throwable) value);
            default:
                return TagFilterActivity.onFilteredBooksError(this.index, (TagFilterActivity) this.owner, this.flag, (Throwable) value);
        }
    }

    /**
     * Putting the index before the activity keeps this overload's signature distinct from the
     * RankingFragment one.
     */
    public ErrorCallbackWrapper(int index, TagFilterActivity tagFilterActivity, boolean flag) {
        this.variant = 1;
        this.index = index;
        this.owner = tagFilterActivity;
        this.flag = flag;
    }
}
