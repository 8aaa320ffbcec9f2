/*
 * Forwards a click to a static panel handler along with a fixed int value, for the path the
 * selector chooses.
 */
package com.melvidex.bilinovel.NovelInfo;

import android.view.View;

public final class BookFansClickListener2 implements View.OnClickListener {
    // selects which handler the click is forwarded to
    public final int id;
    public final BookFansPanel panel;
    /**
     * The same int is passed unchanged to both the open-fans handler and the retry handler.
     */
    public final int value;

    public BookFansClickListener2(final BookFansPanel panel, final int value, final int id) {
        this.id = id;
        this.panel = panel;
        this.value = value;
    }

    @Override
    public final void onClick(final View view) {
        // A non-zero id opens the fans screen; 0 retries the panel load.
        if (this.id != 0) {
            BookFansPanel.openBookFansActivity(this.panel, this.value, view);
        }
        else {
            BookFansPanel$load$2.retryLoad(this.panel, this.value, view);
        }
    }
}
