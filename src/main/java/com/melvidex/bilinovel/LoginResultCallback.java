/*
 * Receives results from activities started by the login screen. Mode 0 passes the result to the
 * registration handler, and any other mode passes it to the password-recovery handler. The Object
 * argument is cast, so it must be an ActivityResult.
 */
package com.melvidex.bilinovel;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class LoginResultCallback implements ActivityResultCallback {
    public final int mode;
    public final LoginActivity activity;

    public LoginResultCallback(LoginActivity loginActivity, int n) {
        this.mode = n;
        this.activity = loginActivity;
    }

    @Override
    public final void onActivityResult(Object object) {
        switch (this.mode) {
            case 0: {
                LoginActivity.onRegisterResult(this.activity, (ActivityResult)object);
                return;
            }
        }
        LoginActivity.onPasswordRecoveryResult(this.activity, (ActivityResult)object);
    }
}
