/*
 * Forwards clicks on reader dialogs to NovelReadActivity with the captured zone listener. Mode 0
 * confirms the dialog, and any other mode goes to the custom-theme dialog handler.
 */
package com.melvidex.bilinovel;

import android.view.View;

public final class NovelReadClickListener2 implements View.OnClickListener {
    public final int mode;
    public final base.ZoneActionListener target;

    public NovelReadClickListener2(base.ZoneActionListener zoneActionListener, int n) {
        this.mode = n;
        this.target = zoneActionListener;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                NovelReadActivity.onDialogConfirmClick(this.target, view);
                return;
            }
        }
        NovelReadActivity.onCustomThemeDialogClickForwarder(this.target, view);
    }
}
