/*
 * Click handler with no captured state, so only the view reaches a static handler. Modes 0 and 1
 * go to two NovelReadActivity handlers, and any other mode goes to the tag filter empty-view
 * handler.
 */
package com.melvidex.bilinovel;

import android.view.View;

public final class ViewClickListener implements View.OnClickListener {
    public final int mode;

    public ViewClickListener(int n) {
        this.mode = n;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                NovelReadActivity.handleViewClick(view);
                return;
            }
            case 1: {
                NovelReadActivity.consumeViewClick(view);
                return;
            }
        }
        TagFilterActivity.onEmptyViewClick(view);
    }
}
