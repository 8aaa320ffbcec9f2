/*
 * Holds two untyped values and forwards a click, with the clicked view, to one of six static
 * handlers chosen by kind. Kinds 0 and 1 pass a callback and an emoji to the chat and reply
 * composer adapters. Kind 2 passes two views to a format toggle and kind 3 a view and text input
 * to tag sizing. Kind 4 passes a callback and a tag string. Any other kind passes a Button and an
 * Activity to startDownload.
 */
package com.melvidex.bilinovel.utlis;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;

import w3.l_2;

public final class ComposerActionClickListener implements View.OnClickListener {
    /**
     * Its real type depends on kind, so a mismatch shows up as ClassCastException on click, not at
     * construction.
     */
    public final Object first;
    public final Object second;
    public final int kind;

    public ComposerActionClickListener(Object obj, int i, Object obj2) {
        this.kind = i;
        this.first = obj;
        this.second = obj2;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ChatComposerDrawerController.ComposerEmojiAdapter.Holder.onItemClick((l_2) this.first, (ChatComposerDrawerController.ComposerEmoji) this.second, view);
                return;
            case 1:
                ReplyComposerDrawerController.ComposerEmojiAdapter.Holder.onItemClick((l_2) this.first, (ReplyComposerDrawerController.ComposerEmoji) this.second, view);
                return;
            case 2:
                ContentEditActivity.onFormatToggleClick((View) this.first, (View) this.second, view);
                return;
            case 3:
                ForumTagInputHelper.onSizeClicked((View) this.first, (TextInputEditText) this.second, view);
                return;
            case 4:
                TagViewBinder.onTagClicked((l_2) this.first, (String) this.second, view);
                return;
            default:
                VersionUpdateDialog.startDownload((Button) this.first, (Activity) this.second, view);
                return;
        }
    }
}
