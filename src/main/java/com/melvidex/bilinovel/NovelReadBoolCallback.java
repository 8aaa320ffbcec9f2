/*
 * Applies a Boolean from a reader settings control by passing it, along with the captured activity
 * and SharedPreferences, to one of three NovelReadActivity handlers.
 */
package com.melvidex.bilinovel;

import android.content.SharedPreferences;

import callbacks.OneArgCallback;

public final class NovelReadBoolCallback implements OneArgCallback {
    public final int mode;
    public final NovelReadActivity activity;
    public final SharedPreferences preferences;
    public NovelReadBoolCallback(NovelReadActivity novelReadActivity, SharedPreferences sharedPreferences, int n) {
        this.mode = n;
        this.activity = novelReadActivity;
        this.preferences = sharedPreferences;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.mode) {
            // Although it is written first, default only catches modes other than 0 and 1, because
            // Java matches the explicit cases whatever their order.
            default: {
                return NovelReadActivity.applySwitchChange(this.activity, this.preferences, (Boolean)object);
            }
            case 0: {
                return NovelReadActivity.applyPreferenceChange(this.activity, this.preferences, (Boolean)object);
            }
            case 1: {
                return NovelReadActivity.applyToggleChange(this.activity, this.preferences, (Boolean)object);
            }
        }
    }
}
