/*
 * One listener class serves two screens, and the action code decides how the untyped owner and
 * payload are read. Action 0 treats them as a ChapterCommentAdapter and a ChapterCommentItem and
 * toggles a thread's expansion. Any other action treats them as a NovelReadActivity and a listener
 * for a reader theme dialog click. Either handler receives the boolean flag first, unchanged.
 */
package com.melvidex.bilinovel.NovelRead;

import android.view.View;

import com.melvidex.bilinovel.NovelReadActivity;

public final class NovelReadClickListener implements View.OnClickListener {

    // Selects which handler this listener forwards to.
    public final int action;

    /**
     * Fixed at construction, so every click passes the value it had when the listener was created.
     */
    public final boolean flag;
    public final Object owner;
    public final Object payload;

    /**
     * The argument order differs from the field order: action, owner, payload, then flag.
     */
    public NovelReadClickListener(int action, Object owner, Object payload, boolean flag) {
        this.action = action;
        this.flag = flag;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                ChapterCommentItem chapterCommentItem = (ChapterCommentItem) this.payload;
                ChapterCommentAdapter.ThreadViewHolder.onExpandToggleClick(this.flag, (ChapterCommentAdapter) this.owner, chapterCommentItem, view);
                break;
            default:
                NovelReadActivity activity = (NovelReadActivity) this.owner;
                f.ZoneActionListener target = (f.ZoneActionListener) this.payload;
                NovelReadActivity.handleReaderThemeDialogClick(this.flag, activity, target, view);
                break;
        }
    }
}
