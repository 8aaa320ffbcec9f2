/*
 * Packages three argument-less tasks as a Runnable for posting or scheduling. The tasks are
 * marking chat messages read, scrolling the account screen to the top, and auto-loading a reply
 * page.
 */
package com.melvidex.bilinovel.User;

public final class RunnableTask implements Runnable {
    public final int mode;
    public final f.n target;

    public RunnableTask(f.n target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        // The target must match the mode: 0 a chat activity, 1 account security, and anything else
        // a UserMenuPageActivity.
        switch(this.mode) {
            case 0:
                ChatConversationActivity$markRead$1$1.onMarkRead((ChatConversationActivity) this.target);
                return;
            case 1:
                AccountSecurityActivity.scrollToTop((AccountSecurityActivity) this.target);
                return;
            default:
                UserMenuPageActivity.runMaybeAutoLoadReplyPage((UserMenuPageActivity) this.target);
                return;
        }
    }
}
