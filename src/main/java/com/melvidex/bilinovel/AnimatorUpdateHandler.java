/*
 * Forwards each animator frame to one of two static handlers, chosen by the variant fixed at
 * construction, together with the stored target.
 */
package com.melvidex.bilinovel;

import android.animation.ValueAnimator;

public final class AnimatorUpdateHandler implements ValueAnimator.AnimatorUpdateListener {
    public final int variant;
    public final Object target;

    public AnimatorUpdateHandler(Object target, int variant) {
        this.variant = variant;
        this.target = target;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Variant 0 needs a NovelInfoActivity target, and every other value casts to
        // NovelReadAnimatorCallback, so a mismatched pair throws ClassCastException on the first
        // frame.
        switch (this.variant) {
            case 0:
                NovelInfoActivity.onVolumeCoverAnimationUpdate((NovelInfoActivity) this.target, valueAnimator);
                break;
            default:
                NovelReadActivity.onReadAnimationUpdate((NovelReadAnimatorCallback) this.target, valueAnimator);
                break;
        }
    }
}
