/*
 * Shows a stored text through the activity, using the add-to-bookcase form for mode 0 and the
 * remove-from-bookcase form for every other mode. Both values are final, so each instance always
 * shows the same text.
 */
package com.melvidex.bilinovel;

public final class NovelReadStringRunnable implements Runnable {
    public final int mode;
    public final NovelReadActivity activity;
    public final String text;

    public NovelReadStringRunnable(int mode, NovelReadActivity novelReadActivity, String str) {
        this.mode = mode;
        this.activity = novelReadActivity;
        this.text = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                NovelReadActivity$addToBookcase$1.showMessage(this.activity, this.text);
                break;
            default:
                NovelReadActivity$removeFromBookcase$1.showMessage(this.activity, this.text);
                break;
        }
    }
}
