/*
 * Bundles a target, a long argument and a selector index into one no-argument callable whose
 * invoke() forwards both values to a static handler chosen by the index and returns that handler's
 * result.
 */
package com.melvidex.bilinovel.ads;

import com.melvidex.bilinovel.utlis.ReplyManagementUi;

public final class AdLoadAction implements w3.a_2 {

    public final int             index;  // 0=onLoadTimeout, 1=retryLoad, 2=onDeleteSelected
    public final Object          target; // RewardedAdLoader 或 ReplyManagementUi
    public final long            argument;

    public AdLoadAction(Object target, long argument, int index) {
        this.index = index;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final Object invoke() {
        switch (this.index) {
            case 0: return RewardedAdLoader.onLoadTimeout((RewardedAdLoader) this.target, this.argument);
            case 1: return RewardedAdLoader.retryLoad((RewardedAdLoader) this.target, this.argument);
            // Every index other than 0 and 1 lands here, so target must then be a
            // ReplyManagementUi or the cast throws ClassCastException.
            default: return ReplyManagementUi.onDeleteSelected((ReplyManagementUi) this.target, this.argument);
        }
    }
}
