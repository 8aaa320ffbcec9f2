/*
 * Relays nested scroll-view scroll changes to the activity, along with four values captured at
 * construction: a scroll view, a threshold, a color drawable and a header view. Nothing is changed
 * here. Every callback forwards both the captured scroll view and the one reporting the change,
 * plus the current and previous x and y offsets.
 */
package com.melvidex.bilinovel;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.widget.NestedScrollView;

import scroll.ScrollChangeListener;

public final class NovelInfoScrollListener implements ScrollChangeListener {
    public final NovelInfoActivity activity;
    public final NestedScrollView scrollView;
    public final float threshold;
    public final ColorDrawable background;

    public final View header;

    public NovelInfoScrollListener(NestedScrollView nestedScrollView, float threshold, ColorDrawable colorDrawable, View view, NovelInfoActivity novelInfoActivity) {
        this.activity = novelInfoActivity;
        this.scrollView = nestedScrollView;
        this.threshold = threshold;
        this.background = colorDrawable;
        this.header = view;
    }

    @Override // scroll.ScrollChangeListener
    public final void onScrollChange(NestedScrollView nestedScrollView, int x, int y, int oldX, int oldY) {
        NovelInfoActivity.onInfoScrollChanged(this.activity, this.scrollView, this.threshold, this.background, this.header, nestedScrollView, x, y, oldX, oldY);
    }
}
