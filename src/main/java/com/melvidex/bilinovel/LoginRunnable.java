/*
 * Deferred UI step for the login screen. Mode 0 resets the login button's scale, and any other
 * mode clears the password toggle's background.
 */
package com.melvidex.bilinovel;

public final class LoginRunnable implements Runnable {
    public final int mode;
    public final LoginActivity activity;

    public LoginRunnable(LoginActivity loginActivity, int n) {
        this.mode = n;
        this.activity = loginActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                LoginActivity.resetLoginButtonScale(this.activity);
                return;
            }
        }
        LoginActivity.clearPasswordToggleBackground(this.activity);
    }
}
