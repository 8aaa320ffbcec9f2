/*
 * Runnable that carries a UserMenuPageActivity and one int, so a page load or a count update can
 * be posted and run later.
 */
package com.melvidex.bilinovel.User;

public final class UserMenuRunnable implements Runnable
{
    public final UserMenuPageActivity activity;
    public final int kind;
    public final int value;
    
    public UserMenuRunnable(final UserMenuPageActivity activity, final int value, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.value = value;
    }
    
    @Override
    public final void run() {
        // Kind 0 passes the int to loadMyPostRepliesPage; any other kind passes it to
        // onMyReviewReplyCountChanged.
        switch (this.kind) {
            default: {
                UserMenuPageActivity.onMyReviewReplyCountChanged(this.activity, this.value);
                break;
            }
            case 0: {
                UserMenuPageActivity.loadMyPostRepliesPage(this.activity, this.value);
                break;
            }
        }
    }
}
