/*
 * Adapts the dialog click callback to one of four static BookshelfFragment handlers picked by
 * kind. Each handler gets the fragment, the dialog and the clicked button or item index unchanged,
 * and nothing is returned because the listener interface expects void.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.content.DialogInterface;

/**
 * OnClickListener bridge for BookshelfFragment dialog buttons.
 */
public final class BookshelfDialogButtonListener implements DialogInterface.OnClickListener {
    public final /* synthetic */ int kind;
    public final BookshelfFragment fragment;

    public /* synthetic */ BookshelfDialogButtonListener(BookshelfFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                BookshelfFragment.onDialogOptionChosen(this.fragment, dialogInterface, i);
                return;
            case 1:
                BookshelfFragment.onDialogConfirmed(this.fragment, dialogInterface, i);
                return;
            case 2:
                BookshelfFragment.onDialogAccepted(this.fragment, dialogInterface, i);
                return;
            // Any kind beyond 2 runs onDialogDeclined, so kind 3 and kind 10 behave the same.
            default:
                BookshelfFragment.onDialogDeclined(this.fragment, dialogInterface, i);
                return;
        }
    }
}
