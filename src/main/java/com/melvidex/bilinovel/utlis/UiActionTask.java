/*
 * Runnable with no state besides kind that runs one of four static actions. Kinds 0 and 1 call
 * AppUpdateChecks. Kind 2 runs the NetworkFallbackNotice startup check, and any other kind cancels
 * it.
 */
package com.melvidex.bilinovel.utlis;

public final class UiActionTask implements Runnable {
    public final int kind;

    public UiActionTask(int i) {
        this.kind = i;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                AppUpdateChecks.presentPendingDeferred();
                return;
            case 1:
                AppUpdateChecks.checkOnBusinessResponse();
                return;
            case 2:
                NetworkFallbackNotice.runStartupCheck();
                return;
            default:
                NetworkFallbackNotice.cancelStartupCheck();
                return;
        }
    }
}
