/*
 * Handles window insets with two captured ints, sending each call to a status-bar or
 * navigation-bar inset function chosen by mode. The listener returns that function's insets
 * result.
 */
package com.melvidex.bilinovel.User;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.melvidex.bilinovel.utlis.ActivityExtensionsKt;

public final class WindowInsetsListener implements OnApplyWindowInsetsListener {
    public final int mode;
    /**
     * Both ints go unchanged, and in the same order, to every handler.
     */
    public final int first;
    public final int second;

    public WindowInsetsListener(int first, int second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Mode 0 uses the avatar gallery's status-bar handler, mode 1 the shared status-bar
        // listener, and any other mode the navigation-bar one. Whatever the chosen handler returns
        // is what the framework receives.
        switch(this.mode) {
            case 0:
                return AvatarGalleryActivity.applyStatusBarInsets(this.first, this.second, view, insets);
            case 1:
                return ActivityExtensionsKt.statusBarInsetListener(this.first, this.second, view, insets);
            default:
                return ActivityExtensionsKt.navigationBarInsetListener(this.first, this.second, view, insets);
        }
    }
}
