/*
 * Dialog button listener shared by three screens. The stored host is cast according to the
 * variant, and the dialog and button index are passed on unchanged.
 */
package com.melvidex.bilinovel;

import android.content.DialogInterface;

public final class DialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final int variant;
    public final base.AuthorHost host;

    public DialogClickListener(base.AuthorHost host, int variant) {
        this.variant = variant;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The host must match the variant: 0 needs a NovelInfoActivity, 1 a NovelReadActivity, and
        // anything else a RegisterActivity. A mismatch throws ClassCastException when the button
        // is clicked.
        switch (this.variant) {
            case 0:
                NovelInfoActivity.onDialogConfirm((NovelInfoActivity) this.host, dialogInterface, which);
                break;
            case 1:
                NovelReadActivity.forwardDialogClick((NovelReadActivity) this.host, dialogInterface, which);
                break;
            default:
                RegisterActivity.onSliderNegativeClick((RegisterActivity) this.host, dialogInterface, which);
                break;
        }
    }
}
