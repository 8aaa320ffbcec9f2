/*
 * Forwards MaterialButtonToggleGroup check changes on the feedback screen to one of two static
 * FeedbackActivity handlers. The group, int and boolean it receives are passed on untouched.
 */
package com.melvidex.bilinovel.User;

import com.google.android.material.button.MaterialButtonToggleGroup;

import toggle.ToggleGroupListener;

public final class FeedbackToggleListener implements ToggleGroupListener
{
    public final FeedbackActivity activity;
    public final int kind;
    
    public FeedbackToggleListener(final FeedbackActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    
    @Override
    public final void onButtonChecked(final MaterialButtonToggleGroup materialButtonToggleGroup, final int n, final boolean b) {
        // Kind 0 handles the sort toggle; any other kind handles the type toggle.
        switch (this.kind) {
            default: {
                FeedbackActivity.onTypeToggleChecked(this.activity, materialButtonToggleGroup, n, b);
                break;
            }
            case 0: {
                FeedbackActivity.onSortToggleChecked(this.activity, materialButtonToggleGroup, n, b);
                break;
            }
        }
    }
}
