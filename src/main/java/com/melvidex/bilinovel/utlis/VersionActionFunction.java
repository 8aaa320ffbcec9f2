/*
 * Holds a Context and an owner object and applies one of two version-link steps to the argument.
 * Kind 0 passes an l_2 owner, the Context and a String to
 * VersionManager.copyLinkAndOpenBrowserIfValid. Any other kind passes a View owner, the Context
 * cast to Activity and an unboxed Boolean to VersionUpdateDialog.onBrowserLinkCopied.
 */
package com.melvidex.bilinovel.utlis;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import w3.l_2;

public final class VersionActionFunction implements l_2 {
    public final Context context;
    public final int kind;
    public final Object owner;

    public VersionActionFunction(int i, Context context, Object obj) {
        this.kind = i;
        this.owner = obj;
        this.context = context;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return VersionManager.copyLinkAndOpenBrowserIfValid((l_2) this.owner, this.context, (String) obj);
            default:
                return VersionUpdateDialog.onBrowserLinkCopied((View) this.owner, (Activity) this.context, ((Boolean) obj).booleanValue());
        }
    }
}
