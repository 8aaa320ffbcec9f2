/*
 * Delivers a Throwable from the login flow to the captured LoginActivity. Mode 0 reports a failed
 * user-info request, and any other mode reports a failed login attempt.
 */
package com.melvidex.bilinovel;

import callbacks.OneArgCallback;

public final class LoginErrorCallback implements OneArgCallback {
    public final int mode;
    public final LoginActivity activity;

    public LoginErrorCallback(LoginActivity loginActivity, int n) {
        this.mode = n;
        this.activity = loginActivity;
    }

    @Override
    public final Object invoke(Object object) {
        switch (this.mode) {
            case 0: {
                return LoginActivity.onUserInfoError(this.activity, (Throwable)object);
            }
        }
        return LoginActivity.onLoginFailed(this.activity, (Throwable)object);
    }
}
