/*
 * Click listener that forwards each click, with its view, to one of four static
 * CirclePublishActivity handlers picked by the selector.
 */
package com.melvidex.bilinovel.MainFragmentPager;

import android.view.View;

public final class PublishClickListener implements View.OnClickListener {
    public final int i;
    public final CirclePublishActivity activity;

    public PublishClickListener(CirclePublishActivity circlePublishActivity, int i2) {
        i = i2;
        activity = circlePublishActivity;
    }

    @Override
    public final void onClick(View view) {
        // 0 calls onBackClicked, 1 onMentionButtonClicked, 2 onSectionPickerClicked, and any other
        // value, out-of-range ones included, reaches onSubmitClicked.
        switch (i) {
            case 0:
                CirclePublishActivity.onBackClicked(activity, view);
                return;
            case 1:
                CirclePublishActivity.onMentionButtonClicked(activity, view);
                return;
            case 2:
                CirclePublishActivity.onSectionPickerClicked(activity, view);
                return;
            default:
                CirclePublishActivity.onSubmitClicked(activity, view);
                return;
        }
    }
}
