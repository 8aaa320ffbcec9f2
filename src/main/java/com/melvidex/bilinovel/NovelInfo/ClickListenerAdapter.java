/*
 * Passes a click, together with a stored ResultSupplier, to one of two static handlers, chosen by
 * the integer fixed at construction.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.View;

import w3.ResultSupplier;

public final class ClickListenerAdapter implements View.OnClickListener {
    // selects which handler the click is forwarded to
    public final int id;
    public final ResultSupplier action;

    public ClickListenerAdapter(int id, ResultSupplier action) {
        this.id = id;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        int id = this.id;
        // Only 0 goes to the comments pane; every other id goes to the volume cover holder.
        if (id == 0) {
            BookChapterCommentsPane.onMessageClick(this.action, view);
        } else {
            VolumeCoverAdapter.Holder.invokeClick(this.action, view);
        }
    }
}
