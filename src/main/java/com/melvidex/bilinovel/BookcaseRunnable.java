/*
 * Posts a message string for later delivery to one of two bookcase handlers of a
 * NovelInfoActivity.
 */
package com.melvidex.bilinovel;

public final class BookcaseRunnable implements Runnable {
    public final int variant;
    public final NovelInfoActivity activity;
    public final String message;

    public BookcaseRunnable(int variant, NovelInfoActivity novelInfoActivity, String str) {
        this.variant = variant;
        this.activity = novelInfoActivity;
        this.message = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Fields are read into locals before the switch. Variant 0 goes to the addToBookcase
        // handler, and every other value goes to the removeFromBookcase one.
        int variant = this.variant;
        NovelInfoActivity novelInfoActivity = this.activity;
        String str = this.message;
        switch (variant) {
            case 0:
                NovelInfoActivity$addToBookcase$1.showBookcaseToast(novelInfoActivity, str);
                break;
            default:
                NovelInfoActivity$removeFromBookcase$1.showBookcaseMessage(novelInfoActivity, str);
                break;
        }
    }
}
