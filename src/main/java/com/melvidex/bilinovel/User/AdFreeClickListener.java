/*
 * Sends view clicks in an AdFreeActivity to its back, watch or refresh handler, according to the
 * mode chosen when the listener is created.
 */
package com.melvidex.bilinovel.User;

import android.view.View;

public final class AdFreeClickListener implements View.OnClickListener {
    public final int mode;
    public final AdFreeActivity target;

    public AdFreeClickListener(AdFreeActivity receiver, int mode) {
        this.mode = mode;
        this.target = receiver;
    }

    @Override
    public final void onClick(View view) {
        // Only 0 and 1 are matched explicitly. Every other mode, negative values included,
        // triggers the refresh handler.
        switch(this.mode) {
            case 0:
                AdFreeActivity.onBackClick(this.target, view);
                return;
            case 1:
                AdFreeActivity.onWatchClick(this.target, view);
                return;
            default:
                AdFreeActivity.onRefreshClick(this.target, view);
                return;
        }
    }
}
