/*
 * Deferred call that hands a stored string to one of two RankingFragment handlers and returns the
 * handler's result.
 */
package com.melvidex.bilinovel;

public final class RankingFragmentTask implements functions.ResultSupplier {
    public final int variant;
    public final RankingFragment fragment;
    public final String value;

    public RankingFragmentTask(RankingFragment rankingFragment, String str, int variant) {
        this.variant = variant;
        this.fragment = rankingFragment;
        this.value = str;
    }

    @Override
    public final Object invoke() {
        // Variant 0 selects onNewBookSortSelected, and every other value selects onPeriodSelected
        // with the same fragment and string.
        switch (this.variant) {
            case 0:
                return RankingFragment.onNewBookSortSelected(this.fragment, this.value);
            default:
                return RankingFragment.onPeriodSelected(this.fragment, this.value);
        }
    }
}
