/*
 * Forwards a dialog's dismissal to VersionUpdateDialog.onDismissClick's sibling onDialogDismissed,
 * together with the k_2, flag, Activity and a_2 held since construction. The handler therefore
 * sees the values from when the listener was built. The dismissed DialogInterface is passed last.
 */
package com.melvidex.bilinovel.utlis;

import android.app.Activity;
import android.content.DialogInterface;

import f.k_2;

import w3.a_2;

public final class VersionDialogDismissListener implements DialogInterface.OnDismissListener {
    public final k_2 dialogInfo;
    public final boolean flag;
    public final Activity activity;
    public final a_2 callback;

    public VersionDialogDismissListener(Activity activity, k_2 dialogInfo, a_2 callback, boolean flag) {
        this.dialogInfo = dialogInfo;
        this.flag = flag;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        k_2 dialogInfo = this.dialogInfo;
        boolean flag = this.flag;
        Activity activity = this.activity;
        a_2 callback = this.callback;
        VersionUpdateDialog.onDialogDismissed(dialogInfo, flag, activity, callback, dialog);
    }
}
