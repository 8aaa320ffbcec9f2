/*
 * Implements w_2 by forwarding j(view, insets) to a static insets handler chosen by kind. Kind 0
 * goes to SheetImeInsets.onContentInsets and any other kind to
 * ReplyComposerDrawerController.applyWindowInsets. Whatever H0_2 that handler produces is returned
 * unchanged.
 */
package com.melvidex.bilinovel.utlis;

import android.view.View;

import androidx.core.view.H0_2;
import androidx.core.view.w_2;

public final class WindowInsetsListener implements w_2 {

    public final int kind;
    public final Object target;

    public WindowInsetsListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // androidx.core.view.w_2
    public final H0_2 j(View view, H0_2 insets) {
        switch (kind) {
            case 0:
                return SheetImeInsets.onContentInsets((SheetImeInsets) target, view, insets);
            default:
                return ReplyComposerDrawerController.applyWindowInsets((ReplyComposerDrawerController) target, view, insets);
        }
    }
}
