/*
 * Turns a failed load into a call on a UserMenuPageActivity error handler, carrying an int code
 * fixed at construction.
 */
package com.melvidex.bilinovel.User;

public final class ErrorHandlerFunction implements w3.l_2 {
    public final int mode;
    public final UserMenuPageActivity target;
    /**
     * Passed unchanged to whichever handler runs, next to the error.
     */
    public final int code;

    public ErrorHandlerFunction(UserMenuPageActivity receiver, int code, int mode) {
        this.mode = mode;
        this.target = receiver;
        this.code = code;
    }

    @Override
    public final Object invoke(Object obj) {
        int currentMode = this.mode;
        // The argument is cast before the switch, so a non-Throwable fails in every mode.
        Throwable error = (Throwable) obj;
        switch(currentMode) {
            case 0:
                return UserMenuPageActivity.loadMyReviewRepliesError(this.target, this.code, error);
            default:
                return UserMenuPageActivity.onMyPostRepliesError(this.target, this.code, error);
        }
    }
}
