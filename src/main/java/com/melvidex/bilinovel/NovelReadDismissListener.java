/*
 * Reacts when a reader dialog is dismissed by passing the activity and the dismissed
 * DialogInterface to a static handler. Mode 0 is for the background selector, and any other mode
 * is for the settings dialog.
 */
package com.melvidex.bilinovel;

import android.content.DialogInterface;

public final class NovelReadDismissListener implements DialogInterface.OnDismissListener {
    public final int mode;
    public final NovelReadActivity activity;

    public NovelReadDismissListener(NovelReadActivity novelReadActivity, int n) {
        this.mode = n;
        this.activity = novelReadActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.mode) {
            case 0: {
                NovelReadActivity.onBackgroundSelectorDismissed(this.activity, dialogInterface);
                return;
            }
        }
        NovelReadActivity.onSettingsDialogDismissed(this.activity, dialogInterface);
    }
}
