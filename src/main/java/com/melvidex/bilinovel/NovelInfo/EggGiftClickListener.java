/*
 * Forwards a click on the egg gift sheet to one of its five static handlers, chosen by the integer
 * fixed at construction.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.View;

public final class EggGiftClickListener implements View.OnClickListener {
    // selects which handler the click is forwarded to
    public final int id;
    public final EggGiftBottomSheetFragment fragment;

    public EggGiftClickListener(final EggGiftBottomSheetFragment fragment, final int id) {
        this.id = id;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.id) {
            // Any id outside 0 to 3, including negatives, triggers a refresh.
            default: {
                EggGiftBottomSheetFragment.onRefreshClick(this.fragment, view);
                break;
            }
            // Ids 0 to 3 map to exchange, send, close and token check, in that order.
            case 3: {
                EggGiftBottomSheetFragment.onCheckTokenClick(this.fragment, view);
                break;
            }
            case 2: {
                EggGiftBottomSheetFragment.onCloseClick(this.fragment, view);
                break;
            }
            case 1: {
                EggGiftBottomSheetFragment.onSendClick(this.fragment, view);
                break;
            }
            case 0: {
                EggGiftBottomSheetFragment.onExchangeClick(this.fragment, view);
                break;
            }
        }
    }
}
