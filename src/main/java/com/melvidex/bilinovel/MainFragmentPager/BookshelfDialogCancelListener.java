/*
 * Sends a dialog's cancel event to one of two static BookshelfFragment handlers, choosing by kind
 * and passing the fragment plus the cancelled dialog.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.content.DialogInterface;

/**
 * OnCancelListener bridge for BookshelfFragment dialogs.
 */
public final class BookshelfDialogCancelListener implements DialogInterface.OnCancelListener {
    public final /* synthetic */ int kind;
    public final BookshelfFragment fragment;

    public /* synthetic */ BookshelfDialogCancelListener(BookshelfFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                BookshelfFragment.onDialogCancel(this.fragment, dialogInterface);
                return;
            // Every kind other than 0 reaches onOtherDialogCancel, not just kind 1.
            default:
                BookshelfFragment.onOtherDialogCancel(this.fragment, dialogInterface);
                return;
        }
    }
}
