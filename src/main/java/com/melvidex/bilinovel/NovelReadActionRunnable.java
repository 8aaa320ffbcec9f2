/*
 * Wraps one of ten activity actions in a Runnable, with the mode choosing the action. Modes 0 and
 * 1 go to the add-to-bookcase handlers, mode 2 to the bookcase check, modes 3 and 4 to the remove
 * handlers, mode 5 to the reader end page, and modes 6 to 8 plus the default to the four
 * task-running methods. Each branch passes only the activity captured at construction.
 */
package com.melvidex.bilinovel;

public final class NovelReadActionRunnable implements Runnable {
    public final int mode;
    public final NovelReadActivity activity;

    public NovelReadActionRunnable(NovelReadActivity novelReadActivity, int mode) {
        this.mode = mode;
        this.activity = novelReadActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                NovelReadActivity$addToBookcase$1.onAddedToBookcase(this.activity);
                break;
            case 1:
                NovelReadActivity$addToBookcase$1.showNetworkError(this.activity);
                break;
            case 2:
                NovelReadActivity$checkBookInBookcase$1.refreshBookcaseStatus(this.activity);
                break;
            case 3:
                NovelReadActivity$removeFromBookcase$1.onRemovedFromBookcase(this.activity);
                break;
            case 4:
                NovelReadActivity$removeFromBookcase$1.showNetworkError(this.activity);
                break;
            case 5:
                NovelReadActivity.forwardShowReaderEndPage(this.activity);
                break;
            case 6:
                NovelReadActivity.runPostedTask(this.activity);
                break;
            case 7:
                NovelReadActivity.runQueuedTask(this.activity);
                break;
            case 8:
                NovelReadActivity.runScheduledTask(this.activity);
                break;
            // Mode 9 and any value outside 0 to 8 land here and run runPendingTask.
            default:
                NovelReadActivity.runPendingTask(this.activity);
                break;
        }
    }
}
