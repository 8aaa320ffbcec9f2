/*
 * One click listener class serves two unrelated roles, and the action code decides what its owner
 * and payload fields are. Action 0 treats them as a ChapterCommentLayout and a FrostedSheetDialog
 * and closes the drawer. Any other action treats them as a ChapterCommentEntryController and a
 * TextEntity and handles an entry click.
 */
package com.melvidex.bilinovel.NovelRead;

import android.view.View;

import com.melvidex.bilinovel.NovelRead.Entity.TextEntity;
import com.melvidex.bilinovel.utlis.FrostedSheetDialog;

public final class ChapterCommentEntryClickListener implements View.OnClickListener {

    // Selects which handler this listener forwards to.
    public final int action;

    /**
     * Typed as Object because the class depends on the action; a mismatched pair throws
     * ClassCastException at click time, not at construction.
     */
    public final Object owner;
    public final Object payload;

    public ChapterCommentEntryClickListener(Object owner, int action, Object payload) {
        this.action = action;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                ChapterCommentEntryController.onDrawerCloseClick((ChapterCommentLayout) this.owner, (FrostedSheetDialog) this.payload, view);
                break;
            default:
                ChapterCommentEntryController.onEntryClick((ChapterCommentEntryController) this.owner, (TextEntity) this.payload, view);
                break;
        }
    }
}
