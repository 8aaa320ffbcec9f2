/*
 * Turns an Integer callback result into a call on the activity, adding the position and title
 * captured at construction. The constructor used decides the mode: the (String, activity, int)
 * form sets mode 0 for showRatingDialogResult, and the (int, activity, String) form sets mode 1
 * for onFooterRatingResult.
 */
package com.melvidex.bilinovel;

import functions.OneArgCallback;

public final class NovelInfoIntInvoker implements OneArgCallback {
    public final int mode;
    public final int position;
    public final NovelInfoActivity activity;
    public final String title;

    public NovelInfoIntInvoker(String str, NovelInfoActivity novelInfoActivity, int position) {
        this.mode = 0;
        this.title = str;
        this.activity = novelInfoActivity;
        this.position = position;
    }

    @Override
    public final Object invoke(Object obj) {
        int mode = this.mode;
        // The argument is unboxed before the switch, so a null or non-Integer argument throws here
        // whichever mode is set.
        int value = ((Integer)obj).intValue();
        switch (mode) {
            case 0:
                return NovelInfoActivity.showRatingDialogResult(this.position, this.activity, this.title, value);
            default:
                return NovelInfoActivity.onFooterRatingResult(this.position, this.activity, this.title, value);
        }
    }
    public NovelInfoIntInvoker(int position, NovelInfoActivity novelInfoActivity, String str) {
        this.mode = 1;
        this.position = position;
        this.activity = novelInfoActivity;
        this.title = str;
    }
}
