/*
 * Passes an activity result and a Bundle into two separate static methods, each given the stored
 * NovelInfoActivity.
 */
package com.melvidex.bilinovel;

import android.os.Bundle;

public final class NovelInfoResultCallback implements androidx.activity.result.ActivityResultCallback {
    public final NovelInfoActivity activity;

    public NovelInfoResultCallback(NovelInfoActivity obj) {
        this.activity = obj;
    }

    @Override
    public void onActivityResult(Object obj) {
        // The result arrives as Object and is cast to ActivityResult before forwarding.
        NovelInfoActivity.onBookReviewResult(this.activity, (androidx.activity.result.ActivityResult) obj);
    }

    public void restoreState(Bundle bundle) {
        NovelInfoActivity.onEggGiftChanged(this.activity, bundle);
    }
}
