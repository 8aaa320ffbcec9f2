/*
 * Dispatches a click to one of five static handlers, each receiving the stored supplier and the
 * clicked view. Modes 0 to 3 pick specific handlers, and every other value runs onSecondLinkClick.
 * The supplier is captured once and shared by every click this listener receives.
 */
package com.melvidex.bilinovel;

import android.view.View;

public final class NovelInfoClickDispatcher implements View.OnClickListener {
    public final int mode;
    public final TagFilterSupplier target;

    public NovelInfoClickDispatcher(TagFilterSupplier tagFilterSupplier, int mode) {
        this.mode = mode;
        this.target = tagFilterSupplier;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                NovelInfoActivity.onCreateAddClick(this.target, view);
                break;
            case 1:
                NovelInfoActivity.onFirstLinkClick(this.target, view);
                break;
            case 2:
                NovelInfoActivity.onCreateActionClick(this.target, view);
                break;
            case 3:
                NovelInfoActivity.onSecondaryClick(this.target, view);
                break;
            default:
                NovelInfoActivity.onSecondLinkClick(this.target, view);
                break;
        }
    }
}
