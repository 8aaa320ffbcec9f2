/*
 * Routes a click, with the clicked view, to one of five static handlers and casts the single
 * target to the type each handler needs. Kind 0 passes a Dialog to
 * AnnouncementDialogUi.dismissDialog and kind 1 a k_2 to ForumTagInputHelper.dismissDialog. Kind 2
 * passes a MainActivity to NetworkFallbackNotice.openDownloadPage and kind 3 an a_2 to
 * SpoilerRevealUi.invokeOnReveal. Any other kind passes an Activity to copyLinkAndOpenBrowser.
 */
package com.melvidex.bilinovel.utlis;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.melvidex.bilinovel.MainActivity;

import f.k_2;

import w3.a_2;

public final class DialogClickListener implements View.OnClickListener {

    public final int kind;
    public final Object target;

    public DialogClickListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                AnnouncementDialogUi.dismissDialog((Dialog) target, v);
                return;
            case 1:
                ForumTagInputHelper.dismissDialog((k_2) target, v);
                return;
            case 2:
                NetworkFallbackNotice.openDownloadPage((MainActivity) target, v);
                return;
            case 3:
                SpoilerRevealUi.invokeOnReveal((a_2) target, v);
                return;
            default:
                VersionUpdateDialog.copyLinkAndOpenBrowser((Activity) target, v);
                return;
        }
    }
}
