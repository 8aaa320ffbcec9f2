/*
 * Wraps two one-argument callbacks of the ad-watch request for an AdFreeActivity, casting the
 * incoming value to the type each handler expects.
 */
package com.melvidex.bilinovel.User;

public final class AdFreeRequestFunction implements w3.l_2 {
    public final int mode;
    public final AdFreeActivity target;

    public AdFreeRequestFunction(AdFreeActivity receiver, int mode) {
        this.mode = mode;
        this.target = receiver;
    }

    @Override
    public final Object invoke(Object obj) {
        // Mode 0 expects a String and other modes a Boolean. A null or differently typed argument
        // fails at the cast or at unboxing.
        switch(this.mode) {
            case 0:
                return AdFreeActivity$watchAd$request$1.onPrepareFailed(this.target, (String) obj);
            default:
                return AdFreeActivity$watchAd$request$1.onAdFinished(this.target, ((Boolean) obj).booleanValue());
        }
    }
}
