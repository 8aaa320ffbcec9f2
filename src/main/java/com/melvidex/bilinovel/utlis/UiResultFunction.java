/*
 * Combines a stored target with the call argument and returns the result of one of nine static
 * handlers chosen by kind, with both values cast per case. Kinds 0 and 1 take a controller plus
 * the selected emoji. Kind 2 takes a String key plus a WeakReference. Kinds 3 and 6 take an n for
 * back-press handling. Kinds 4 and 5 take an E3.e_2 and kind 7 a deletion result. Any other kind
 * takes a Button plus a Boolean.
 */
package com.melvidex.bilinovel.utlis;

import android.widget.Button;

import androidx.activity.n;

import java.lang.ref.WeakReference;

import w3.a_2;
import w3.l_2;

public final class UiResultFunction implements l_2 {
    public final int kind;
    public final Object target;

    public UiResultFunction(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return ChatComposerDrawerController.onEmojiSelected((ChatComposerDrawerController) this.target, (ChatComposerDrawerController.ComposerEmoji) obj);
            case 1:
                return ReplyComposerDrawerController.onEmojiSelected((ReplyComposerDrawerController) this.target, (ReplyComposerDrawerController.ComposerEmoji) obj);
            case 2:
                return AvatarLoader.isStaleTarget((String) this.target, (WeakReference) obj);
            case 3:
                return ContentEditActivity.onBackPressedCallback((ContentEditActivity) this.target, (n) obj);
            case 4:
                return ForumTextFormatter.replacePairMatch((l_2) this.target, (E3.e_2) obj);
            case 5:
                return ImageLoaderKt.appendVersionToMatch((Integer) this.target, (E3.e_2) obj);
            case 6:
                return ListPageBackKt.onBackPressedCallback((a_2) this.target, (n) obj);
            case 7:
                return ReplyManagementUi.onDeletionResult((ReplyManagementUi) this.target, (ReplyDeletionResult) obj);
            default:
                // Unboxing the argument means a null value throws NullPointerException here,
                // before restoreUpdateButton runs.
                return VersionUpdateDialog.restoreUpdateButton((Button) this.target, ((Boolean) obj).booleanValue());
        }
    }
}
