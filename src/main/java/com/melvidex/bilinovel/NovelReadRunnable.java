/*
 * Deferred scroll step for the reader. Mode 0 scrolls to a position with an offset, and any other
 * mode restores a position with an offset.
 */
package com.melvidex.bilinovel;

public final class NovelReadRunnable implements Runnable {
    public final int mode;
    public final NovelReadActivity activity;
    public final int position;
    public final int offset;

    /**
     * Argument order differs from field order: n is the position, n2 the offset, and n3 the mode.
     */
    public NovelReadRunnable(NovelReadActivity novelReadActivity, int n, int n2, int n3) {
        this.mode = n3;
        this.position = n;
        this.activity = novelReadActivity;
        this.offset = n2;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                NovelReadActivity.scrollToPosition(this.position, this.activity, this.offset);
                return;
            }
        }
        NovelReadActivity.restorePosition(this.position, this.activity, this.offset);
    }
}
