/*
 * Defers a confirmed send or exchange on the gift sheet, carrying the amount given at
 * construction.
 */
package com.melvidex.bilinovel.NovelInfo;

import w3.ResultSupplier;

public final class EggGiftSupplier implements ResultSupplier {
    // selects which call is made
    public final int id;
    public final EggGiftBottomSheetFragment fragment;
    /**
     * The value is passed through as the boxed Integer, so the handler receives whatever was
     * captured, including null.
     */
    public final Integer value;

    public EggGiftSupplier(final EggGiftBottomSheetFragment fragment, final Integer value, final int id) {
        this.id = id;
        this.fragment = fragment;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        // A non-zero id confirms a send; 0 confirms an exchange.
        if (this.id != 0) {
            return EggGiftBottomSheetFragment.onSendConfirmed(this.fragment, this.value);
        }
        return EggGiftBottomSheetFragment.onExchangeConfirmed(this.fragment, this.value);
    }
}
