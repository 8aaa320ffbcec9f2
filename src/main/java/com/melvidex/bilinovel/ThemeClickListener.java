/*
 * Click handler for rows in the reader's theme lists that carries the activity, a ReaderTheme and
 * a zone listener to one of three NovelReadActivity handlers.
 */
package com.melvidex.bilinovel;

import android.view.View;

import com.melvidex.bilinovel.utlis.ReaderTheme;

public final class ThemeClickListener implements View.OnClickListener {
    public final int mode;
    public final NovelReadActivity activity;
    public final base.ZoneActionListener listener;
    public final ReaderTheme theme;

    /**
     * The three-argument form fixes mode 1, the custom-theme row path.
     */
    public ThemeClickListener(NovelReadActivity novelReadActivity, base.ZoneActionListener zoneActionListener, ReaderTheme readerTheme) {
        this.mode = 1;
        this.activity = novelReadActivity;
        this.listener = zoneActionListener;
        this.theme = readerTheme;
    }

    /**
     * The four-argument form lets the caller pick the mode. Here the theme comes before the
     * listener, the reverse of the other constructor.
     */
    public ThemeClickListener(NovelReadActivity novelReadActivity, ReaderTheme readerTheme, base.ZoneActionListener zoneActionListener, int n) {
        this.mode = n;
        this.activity = novelReadActivity;
        this.theme = readerTheme;
        this.listener = zoneActionListener;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                NovelReadActivity.forwardThemeRowClick(this.activity, this.theme, this.listener, view);
                return;
            }
            case 1: {
                NovelReadActivity.onCustomThemeRowClick(this.activity, this.theme, this.listener, view);
                return;
            }
        }
        // Modes other than 0 and 1 use the standard reader theme row handler.
        NovelReadActivity.onReaderThemeRowClick(this.activity, this.theme, this.listener, view);
    }
}
