/*
 * Forwards a click to VersionUpdateDialog.onDismissClick with the held flag, Activity, a_2 and
 * k_2, followed by the clicked view. The constructor takes the Activity, k_2, a_2 and flag, while
 * the handler expects the flag first, so the values are reordered here.
 */
package com.melvidex.bilinovel.utlis;

import android.app.Activity;
import android.view.View;

import f.k_2;

import w3.a_2;

public final class VersionUpdateClickListener implements View.OnClickListener {
    public final boolean flag;
    public final Activity activity;
    public final a_2 callback;
    public final k_2 dialogInfo;

    public VersionUpdateClickListener(Activity activity, k_2 dialogInfo, a_2 callback, boolean flag) {
        this.flag = flag;
        this.activity = activity;
        this.callback = callback;
        this.dialogInfo = dialogInfo;
    }

    @Override
    public final void onClick(View view) {
        k_2 dialogInfo = this.dialogInfo;
        boolean flag = this.flag;
        Activity activity = this.activity;
        a_2 callback = this.callback;
        VersionUpdateDialog.onDismissClick(flag, activity, callback, dialogInfo, view);
    }
}
