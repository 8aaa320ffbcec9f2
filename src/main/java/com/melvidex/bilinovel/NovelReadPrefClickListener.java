/*
 * Click handler for reader preference controls. It passes the captured activity, the
 * SharedPreferences to write and the clicked view to a static handler. Mode 0 uses the general
 * preferences forwarder, and any other mode uses the toggle handler.
 */
package com.melvidex.bilinovel;

import android.content.SharedPreferences;
import android.view.View;

public final class NovelReadPrefClickListener implements View.OnClickListener {
    public final int mode;
    public final NovelReadActivity activity;
    public final SharedPreferences preferences;

    public NovelReadPrefClickListener(NovelReadActivity novelReadActivity, SharedPreferences sharedPreferences, int n) {
        this.mode = n;
        this.activity = novelReadActivity;
        this.preferences = sharedPreferences;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                NovelReadActivity.onPreferencesClickForwarder(this.activity, this.preferences, view);
                return;
            }
        }
        NovelReadActivity.onPreferenceToggleClick(this.activity, this.preferences, view);
    }
}
