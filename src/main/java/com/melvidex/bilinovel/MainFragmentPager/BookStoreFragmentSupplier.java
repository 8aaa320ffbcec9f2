/*
 * Wraps one BookStoreFragment and, on a no-argument invoke, calls the static BookStoreFragment
 * action chosen by the fixed kind number, returning that action's result unchanged.
 */
package com.melvidex.bilinovel.MainFragmentPager;

/**
 * No-argument callback that forwards to a BookStoreFragment action chosen by {@code kind}.
 */
public final class BookStoreFragmentSupplier implements w3.a_2 {
    public final /* synthetic */ int kind;
    public final BookStoreFragment fragment;

    public /* synthetic */ BookStoreFragmentSupplier(BookStoreFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return BookStoreFragment.openTagFilterAction(this.fragment);
            case 1:
                return BookStoreFragment.openRecommendRanking(this.fragment);
            case 2:
                return BookStoreFragment.flowerRankingAction(this.fragment);
            case 3:
                return BookStoreFragment.openLastUpdateRanking(this.fragment);
            // Any kind outside 0 to 3, negative ones included, lands here, so a kind of 9 runs
            // onTagFilterClick rather than failing.
            default:
                return BookStoreFragment.onTagFilterClick(this.fragment);
        }
    }
}
