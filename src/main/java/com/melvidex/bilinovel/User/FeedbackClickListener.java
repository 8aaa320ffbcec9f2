/*
 * One click listener type for the feedback screen. Each instance stores the FeedbackActivity and a
 * kind code and forwards clicks, with the view, to the matching static handler.
 */
package com.melvidex.bilinovel.User;

import android.view.View;

public final class FeedbackClickListener implements View.OnClickListener
{
    public final FeedbackActivity activity;
    public final int kind;
    
    public FeedbackClickListener(final FeedbackActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        // 0 submits, 1 copies the email, 2 sends email and 3 opens help. Any other kind, such as
        // 4, is treated as the toolbar navigation click.
        switch (this.kind) {
            case 0: {
                FeedbackActivity.submitClick(this.activity, view);
                break;
            }
            case 1: {
                FeedbackActivity.copyEmailClick(this.activity, view);
                break;
            }
            case 2: {
                FeedbackActivity.sendEmailClick(this.activity, view);
                break;
            }
            case 3: {
                FeedbackActivity.openHelpClick(this.activity, view);
                break;
            }
            default: {
                FeedbackActivity.onToolbarNavigationClick(this.activity, view);
                break;
            }
        }
    }
}
