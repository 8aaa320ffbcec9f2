/*
 * SharedPreferences change listener that forwards each change, with the preferences and the
 * changed key, to a BookshelfFragment or BookStoreFragment handler.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.content.SharedPreferences;
import android.view.View;

public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final int i;
    public final Object target;

    public PreferenceChangeListener(Object object, int i2) {
        i = i2;
        target = object;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        // Selector 0 casts the target to a View for onTokenChanged; any nonzero selector needs a
        // BookshelfFragment target.
        if (i != 0) {
            BookshelfFragment.onPreferenceChanged((BookshelfFragment) target, sharedPreferences, str);
        } else {
            BookStoreFragment.onTokenChanged((View) target, sharedPreferences, str);
        }
    }
}
