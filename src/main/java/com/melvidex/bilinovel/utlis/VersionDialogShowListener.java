/*
 * Forwards a dialog's show event to VersionUpdateDialog.setupDialogButtons with the held Activity,
 * View, k_2, flag and a_2, so button setup runs only once the dialog is shown. The constructor
 * takes these in a different order from the call, and the DialogInterface comes last.
 */
package com.melvidex.bilinovel.utlis;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import f.k_2;

import w3.a_2;

public final class VersionDialogShowListener implements DialogInterface.OnShowListener {
    public final Activity activity;
    public final View view;
    public final k_2 dialogInfo;
    public final boolean flag;
    public final a_2 callback;

    public VersionDialogShowListener(boolean flag, Activity activity, a_2 callback, k_2 dialogInfo, View view) {
        this.activity = activity;
        this.view = view;
        this.dialogInfo = dialogInfo;
        this.flag = flag;
        this.callback = callback;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        VersionUpdateDialog.setupDialogButtons(activity, view, dialogInfo, flag, callback, dialog);
    }
}
