/*
 * Feeds each ValueAnimator update to the activity, together with the view and distance captured at
 * construction, and returns whatever the activity's handler returns. The argument is cast to
 * ValueAnimator, so any other argument type throws ClassCastException.
 */
package com.melvidex.bilinovel;

import android.animation.ValueAnimator;
import android.view.View;

import functions.OneArgCallback;

public final class NovelReadAnimatorCallback implements OneArgCallback {
    public final NovelReadActivity activity;
    public final View view;
    public final float distance;

    @Override
    public final Object invoke(Object obj) {
        return NovelReadActivity.onViewAnimationUpdate(this.activity, this.view, this.distance, (ValueAnimator)obj);
    }

    public NovelReadAnimatorCallback(NovelReadActivity novelReadActivity, View view, float distance) {
        this.activity = novelReadActivity;
        this.view = view;
        this.distance = distance;
    }
}
